/*
 * Response bean adding a content block of four asset and income amounts, each held as a string.
 */
package com.daltavex.sns.activity.shangpiao.bean;

public class PersonalFinance extends Message {

    public Content content;

    public class Content {
        public String totalIncome;
        public String usableAssets;
        public String lastIncome;
        public String totalAssets;
    }

}
