package app.auth

/** The legal and guide pages; path is the page under the API host. */
enum class AgreementType(val title: String, val path: String) {
    SERVICE("用户服务协议", "legal/service_agreement.html"),
    PRIVACY("隐私政策", "legal/privacy_policy.html"),
    FRAUD("防诈骗指南", "legal/anti_fraud_guide.html"),
    COMMUNITY("社区规范", "legal/community_guidelines.html"),
    VIP("会员服务协议", "legal/vip_agreement.html"),
    INVITE("邀请规则", "legal/invite_agreement.html"),
    RECHARGE("充值协议", "legal/recharge_agreement.html")
}
