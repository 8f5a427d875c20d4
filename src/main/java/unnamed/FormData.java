/*
 * Mutable result of parsing a form: where it came from, the typed login, and the two fields' ids.
 */
package unnamed;

import android.view.autofill.AutofillId;

public final class FormData {
    public String packageName;
    public String webDomain;
    public String usernameText;
    public String passwordText;
    public AutofillId usernameId;
    public AutofillId passwordId;
}
