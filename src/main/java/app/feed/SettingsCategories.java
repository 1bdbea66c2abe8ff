/*
 * Two fixed lists of rows built once at class load: four privacy items and four support items.
 * Each SettingItem pairs a title with a short status or description line.
 */
package app.feed;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class SettingsCategories {
    public static final List<SettingItem> privacyItems = CollectionsKt.listOf(new SettingItem[]{new SettingItem("在线状态", "当前公开在线"), new SettingItem("身份认证", "真实身份保护"), new SettingItem("聊天收费", "文字 2 金币"), new SettingItem("守护关系", "查看亲密互动")});
    public static final List<SettingItem> supportItems = CollectionsKt.listOf(new SettingItem[]{new SettingItem("在线客服", "联系清欢在线支持"), new SettingItem("举报与反馈", "提交举报或意见反馈"), new SettingItem("账号与安全", "手机号、密码与设备"), new SettingItem("设置中心", "通知、显示与更多设置")});
}
