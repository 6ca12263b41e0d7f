/*
 * Carries two license strings, the business license and the food operating license, under the same
 * field names that Merchant uses for those two values.
 */
package com.ralbevex.bean;

public class LicensePicturePath {
    /** 营业执照 */
    private String business_license;
    /** 食品经营许可证 */
    private String food_license;

    public String getBusiness_license() {
        return business_license;
    }

    public void setBusiness_license(String business_license) {
        this.business_license = business_license;
    }

    public String getFood_license() {
        return food_license;
    }

    public void setFood_license(String food_license) {
        this.food_license = food_license;
    }
}
