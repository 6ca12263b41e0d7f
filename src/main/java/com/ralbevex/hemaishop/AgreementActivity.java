/*
 * Shows a fixed agreement text under a title bar whose back arrow closes the screen; nothing is
 * loaded or returned.
 */
package com.ralbevex.hemaishop;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

/**
 * Shows the merchant agreement, opened from the licence upload screen.
 */
public class AgreementActivity extends BaseActivity {

    /**
     * The text lives in code, so changing the agreement means changing this constant; the double
     * line breaks separate its clauses.
     */
    private static final String AGREEMENT = "商户入驻协议\n\n"
            + "一、商户应保证提交的店铺信息、身份证、营业执照及食品经营许可证真实、有效，并在信息变更时及时更新。\n\n"
            + "二、商户经审核通过后方可开店营业，应按约定及时接单、备货、配送，保证所售商品质量与食品安全。\n\n"
            + "三、商品名称、价格与单位由商户自行维护，应与实际销售一致，不得虚假标价。\n\n"
            + "四、订单货款按平台规则结算至商户绑定的收款账户，提现以平台审核为准。\n\n"
            + "五、商户应妥善保管账号与密码，因商户自身原因造成的损失由商户承担。\n\n"
            + "六、商户违反本协议或相关法律法规的，平台有权暂停其营业或终止合作。";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_agreement);
        ((TextView) findViewById(R.id.tv_title)).setText("用户协议");
        findViewById(R.id.iv_title_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_agreement)).setText(AGREEMENT);
    }
}
