package cards

import app.util3.ExceptionReporter

/** The views of a home person card (item_home_person_card). */
class PersonCardViews : ExceptionReporter()
