/*
 * Response bean pairing the inherited Message fields with a content block of profile values, all
 * kept as strings, including flags such as status and canSeePhone and version markers such as
 * name_ver.
 */
package com.daltavex.sns.activity.shangpiao.bean;

public class PersonalBCInfomation extends Message {
    public Content content;

    /**
     * Inner rather than static, so code creating it with new needs an outer instance.
     */
    public class Content {
        public String qyescode;
        public String phone;
        public String name_ver;
        public String name;
        public String gender;
        public String age;
        public String company;
        public String address;
        public String email;
        public String avatar_ver;
        public String status;
        public String inSameCompany;
        public String album;
        public String mainCompany;
        public String mainCompanyRole;
        public String bindPhone;
        public String canSeePhone;
        public String qq;
        public String signature;
        public String website;
    }

}
