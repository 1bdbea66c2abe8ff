package about;

import android.view.View;

/**
 * Views of the about screen (layout activity_about). The activity fills the fields after looking
 * the views up; callers cast to the class the layout uses.
 */
public final class AboutBinding {

    public View backButton;

    public View privacyPolicyButton;

    public View serviceAgreementButton;

    public View versionText;
}
