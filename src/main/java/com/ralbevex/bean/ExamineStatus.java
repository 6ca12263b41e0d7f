/*
 * Carries a review state and its rejection reason as two strings; the state is a code string such
 * as "0", so compare it with equals, not as a number.
 */
package com.ralbevex.bean;

/**
 * 商户审核状态
 */
public class ExamineStatus {
    /** 0审核中，1已通过，2未通过 */
    private String examine;
    /** 审核未通过 原因 */
    private String examine_info;

    public String getExamine() {
        return examine;
    }

    public void setExamine(String examine) {
        this.examine = examine;
    }

    public String getExamine_info() {
        return examine_info;
    }

    public void setExamine_info(String examine_info) {
        this.examine_info = examine_info;
    }
}
