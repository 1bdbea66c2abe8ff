package parts

/** One of the four parts a composite model is made of. */
class Component
