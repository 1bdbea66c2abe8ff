package app.feed;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * The list is built once when the class loads, and its order is the display order.
 */
public abstract class NoticeCategories {
    public static final List categories = CollectionsKt.listOf(new AlertItem[]{new AlertItem("review", "审核结果"), new AlertItem("official", "官方通知"), new AlertItem("likes", "新的互动")});
}
