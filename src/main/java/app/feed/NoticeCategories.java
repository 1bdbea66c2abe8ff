/*
 * Fixed list of three notice categories, each a key such as review paired with its display title.
 */
package app.feed;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class NoticeCategories {
    public static final List categories = CollectionsKt.listOf(new MessageAlert[]{new MessageAlert("review", "审核结果"), new MessageAlert("official", "官方通知"), new MessageAlert("likes", "新的互动")});
}
