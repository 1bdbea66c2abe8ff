/*
 * Handles a click on one of a post's controls, chosen by an integer action code. Codes 0 and 1
 * both open the post's author. Any other code shows a dialog whose item list depends on whether
 * the signed-in user owns the post. The owner gets one item, and anyone else gets two.
 * DynamicDialogListener receives the post and a mode of 0 for the owner list or 1 for the other
 * list, so it can tell which list was tapped.
 */
package app.feed

import android.view.View
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog

class PostActionListener(
    private val controller: DynamicFeedController,
    private val post: DynamicPost,
    private val action: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            0 -> controller.openAuthor(post)
            1 -> controller.openAuthor(post)
            else -> controller.activity.run {
                if (post.ownedByCurrentUser) {
                    StyledDialog(
                        this,
                        DialogSpec(
                            "管理我的动态",
                            null,
                            null,
                            arrayOf<CharSequence>("删除动态"),
                            -1,
                            DynamicDialogListener(controller, post, 0),
                            null,
                            null,
                            "取消",
                            null,
                            true,
                            true,
                            null,
                        ),
                    ).show()
                } else {
                    StyledDialog(
                        this,
                        DialogSpec(
                            "动态操作",
                            null,
                            null,
                            arrayOf<CharSequence>("不感兴趣", "举报这条动态"),
                            -1,
                            DynamicDialogListener(controller, post, 1),
                            null,
                            null,
                            "取消",
                            null,
                            true,
                            true,
                            null,
                        ),
                    ).show()
                }
            }
        }
    }
}
