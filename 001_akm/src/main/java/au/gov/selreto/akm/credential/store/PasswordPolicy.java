/*
 * Checks a password character array against a regular expression and gives a matching description
 * of the rule. The only concrete policy is the anonymous default returned by defaultPolicy,
 * because the private constructor prevents any other subclass. The final public methods delegate
 * to the protected hooks.
 */
package au.gov.selreto.akm.credential.store;

import java.nio.CharBuffer;
import java.util.regex.Pattern;

//===================================================================================================================================
// PasswordPolicy
//
//===================================================================================================================================

abstract class PasswordPolicy
{
    /**
     * This value is joined into the patterns below when the fields are initialised. Changing it
     * later alters only the description text, not the patterns.
     */
    protected int PwdLength = 10;

    /**
     * Every character must lie between '!' and '~', so a space fails. The pattern needs a
     * lowercase and an uppercase letter, plus a digit, a non-word character or an underscore, with
     * at least 10 characters. For example, "Abcdefghi1" passes, but "abcdefghi1" fails because it
     * has no uppercase letter.
     */
    protected String Lower_Upper_DigitOrPunct_ASCII = "^(?!.*[^!-~])(?=.*[a-z])(?=.*[A-Z])((?=.*[0-9])|(?=.*[^\\w])|(?=.*_)).{" + PwdLength + ",}$";

    protected String Lower_Upper_DigitOrPunct_UNICODE = "^(?!.*[\\p{C}\\s])(?=.*\\p{Ll})(?=.*\\p{Lu})((?=.*\\p{N})|(?=.*[\\p{P}\\p{S}])).{" + PwdLength + ",}$";

    protected String Lower_Upper_Digit_Punct_ASCII = "^(?!.*[^!-~])(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9])((?=.*[^\\w])|(?=.*_)).{" + PwdLength + ",}$";

    protected String Lower_Upper_Digit_Punct_UNICODE = "^(?!.*[\\p{C}\\s])(?=.*\\p{Ll})(?=.*\\p{Lu})(?=.*\\p{N})(?=.*[\\p{P}\\p{S}]).{" + PwdLength + ",}$";    	


    private PasswordPolicy() { }

    private static final PasswordPolicy DEFAULT_POLICY = new PasswordPolicy() {

        // A null regex falls back to the ASCII pattern that accepts a digit or punctuation.
        // Pattern.matches needs the whole wrapped buffer to match, and wrapping avoids building a
        // String from the password.
        protected boolean doIsSatisfiedBy(char[] password, String regex) {
            boolean isValid = false;

            if (regex == null){
                regex = super.Lower_Upper_DigitOrPunct_ASCII;
            }

            CharBuffer charBuffer = CharBuffer.wrap(password);
            isValid = Pattern.matches(regex, charBuffer);
            return isValid;
            
        }

        @Override
        protected boolean doIsSatisfiedBy(char[] password) {
            return doIsSatisfiedBy(password, null);
        }

        @Override
        protected String doDescription() {
            return "Passwords must have minimum length " + PwdLength + " and contain: " + "(1) an uppercase character; (2) a lowercase character; and (3) either a number or a punctuation symbol.";
        }
    };

    static final PasswordPolicy defaultPolicy() {
        return DEFAULT_POLICY;
    }

    public final boolean isSatisfiedBy(char[] password) {
        boolean isValid = this.doIsSatisfiedBy(password);
        return isValid;
    }

    public final String getDescription() {
        return this.doDescription();
    }

    protected abstract boolean doIsSatisfiedBy(char[] password);

    protected abstract String doDescription();
}
