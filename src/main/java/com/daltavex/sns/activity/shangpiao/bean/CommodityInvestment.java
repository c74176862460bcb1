/*
 * Response bean adding a content block of four quantity strings to the Message fields.
 */
package com.daltavex.sns.activity.shangpiao.bean;

public class CommodityInvestment extends Message {

    public Content content;

    public class Content {
        public String canSellOffNum;
        public String holdNum;
        public String redeemingNum;
        public String botNum;
    }

}
