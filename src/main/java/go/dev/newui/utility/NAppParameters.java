/*
 * Holds two enums naming the supported login methods and registration methods.
 */
package go.dev.newui.utility;

public class NAppParameters {
    public enum Loginype{
        phone,
        email,
        facebook,
        facebook_sms,
        google,
        twitter,
        guest
    }

    public enum RegisterType{
        phone,
        email
    }
}
