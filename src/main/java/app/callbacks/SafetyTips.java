/*
 * Holds two fixed safety guides, one on scam prevention and one on community conduct. Each guide
 * is built from a single character, three text lines and an ordered list of five
 * title-to-description pairs. The pairs keep the order given here.
 */
package app.callbacks;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;

public abstract class SafetyTips {

    /**
     * Scam guide: its pairs cover payments, off-platform deals, verification codes and ID
     * documents, meeting offline, and reporting.
     */
    public static final SafetyGuide SCAM_RULES = new SafetyGuide(
            "盾",
            "先确认，再靠近",
            "任何要求转账、代购或离开平台交易的行为，都要先停下来核实。",
            "晴空不会要求你向个人账户转账，也不会通过聊天索要验证码。",
            CollectionsKt.listOf(new Pair[]{
                    TuplesKt.to("不转账、不代购", "陌生关系中不要替对方垫付、充值或购买商品。"),
                    TuplesKt.to("不离开平台交易", "不要点击陌生链接或下载对方指定的软件。"),
                    TuplesKt.to("保护验证码和证件", "短信验证码、身份证和银行卡信息不能发送给他人。"),
                    TuplesKt.to("线下见面先告知亲友", "首次见面选择公共场所，并保留返回路线。"),
                    TuplesKt.to("可疑内容立即举报", "保存必要证据，通过 App 内举报入口提交。")}));

    /**
     * Community guide: its pairs cover honest profiles, respecting refusal, harassment, unlawful
     * content and reporting.
     */
    public static final SafetyGuide COMMUNITY_RULES = new SafetyGuide(
            "友",
            "真实表达，尊重边界",
            "真实资料、友好沟通和尊重拒绝，是社区共同遵守的基本原则。",
            "任何人都可以停止不舒服的互动，并通过拉黑或举报保护自己。",
            CollectionsKt.listOf(new Pair[]{
                    TuplesKt.to("保持资料真实", "不要冒用他人身份、图片或虚构认证信息。"),
                    TuplesKt.to("尊重互动意愿", "对方拒绝或没有回应时，不要持续打扰。"),
                    TuplesKt.to("拒绝骚扰与辱骂", "禁止威胁、歧视、色情暗示和恶意评价。"),
                    TuplesKt.to("不发布违法低俗内容", "动态、相册和聊天都需遵守法律及社区规范。"),
                    TuplesKt.to("共同维护安全社区", "遇到虚假、诈骗或不适内容请及时举报。")}));
}
