/*
 * Base bean holding three public strings that the shown response beans inherit.
 */
package com.daltavex.sns.activity.shangpiao.bean;

public class Message {

    public String result;
    public String msg;
    public String extra;
}
