// Stand-in for the host platform: checks a phone number "[+country-]digits" (a mobile without a foreign country code is 11 digits from 1); throws KDBizException when it is bad.
package kd.bos.permission.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.KDBizException;

public class PhoneValidator {

    private static final Pattern PHONE = Pattern.compile("(?:\\+?(\\d{1,4})-)?(\\d{5,15})");

    private final String number;
    private final boolean mobile;

    public PhoneValidator(String number, boolean mobile) {
        this.number = number;
        this.mobile = mobile;
    }

    public void check() {
        Matcher m = PHONE.matcher(number == null ? "" : number.trim());
        boolean foreign = m.matches() && m.group(1) != null && !"86".equals(m.group(1));
        if (!m.matches() || mobile && !foreign && !m.group(2).matches("1\\d{10}")) {
            throw new KDBizException("手机号码格式不正确：" + number);
        }
    }
}
