package holder;

import android.view.View;

/**
 * Views of one dynamic post card (layout item_dynamic_post). The feed fills the fields one by one
 * after looking the views up, so they are plain views; callers cast to the class the layout uses.
 */
public final class DynamicPostBinding {

    public View root;

    public View authorAvatar;

    public View likeButton;

    public View likeButtonIcon;

    public View likeButtonLabel;

    public View moreButton;

    public View postMediaContainer;

    public View shareButton;

    public View shareButtonIcon;
}
