// Stand-in for the host platform: checks a phone number ("[+country-]digits"; mainland mobiles are 11 digits from 1) and throws KDBizException when it is bad.
package kd.bos.permission.util;

import kd.bos.exception.KDBizException;

public class PhoneValidator {

    private final String number;
    private final boolean mobile;

    public PhoneValidator(String number, boolean mobile) {
        this.number = number;
        this.mobile = mobile;
    }

    public void check() {
        String country = "86";
        String local = number == null ? "" : number.trim();
        if (local.startsWith("+")) {
            int dash = local.indexOf('-');
            if (dash < 0) {
                throw new KDBizException("手机号码格式不正确：" + number);
            }
            country = local.substring(1, dash);
            local = local.substring(dash + 1);
        }
        boolean valid = country.matches("\\d{1,4}") && local.matches("\\d{5,15}");
        if (valid && mobile && "86".equals(country)) {
            valid = local.matches("1\\d{10}");
        }
        if (!valid) {
            throw new KDBizException("手机号码格式不正确：" + number);
        }
    }
}
