/*
 * Builds javascript: URLs that fill the sign-in form's mail and password fields, pass the mail
 * address back to a named interface object, and simulate clicks on elements by ID.
 */
package jp.calrarel.SecurityBrowserForCloud.API;

public class SignInJS {
    // JavaScriptの文字列リテラル用にエスケープします
    public static String escapeJS(String sValue){
        if (sValue == null) return null;
        // Backslashes are doubled first so the escapes added afterwards are not doubled again:
        // a\b'c becomes a\\b\'c.
        return sValue.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
    }
    public static String getSetMailAddressJS(String sID, String sSetValue){
        // The value sits inside single quotes, which is why escapeJS escapes them.
        return "javascript:document.getElementById('" + sID + "').value = '" + escapeJS(sSetValue) + "'";
    }
    public static String getSetPassWordJS(String sID, String sSetValue){
        return "javascript:document.getElementById('" + sID + "').value = '" + escapeJS(sSetValue) +"'";
    }
    public static String getMailAddressValueJS(String sInterface, String sIDMailAddress){
        // Calls getaddress on the object named by sInterface, passing the field's current value.
        return "javascript:" + sInterface +".getaddress(document.getElementById('" + sIDMailAddress +"').value);";
    }
    public static String getSignInBtnJS(String sIDSignInBtn){
        return "javascript:var clickMe = document.getElementById(\"" + sIDSignInBtn + "\");if( /*@cc_on ! @*/ false ){clickMe.fireEvent(\"onclick\");}else{var event = document.createEvent( \"MouseEvents\" );event.initEvent(\"click\", false, true);clickMe.dispatchEvent(event);}";
    }
    public static String getLinkIDBtnJS(String sIDLinkIDBtn){
        return "javascript:var clickMe = document.getElementById(\"" + sIDLinkIDBtn + "\");if( /*@cc_on ! @*/ false ){clickMe.fireEvent(\"onclick\");}else{var event = document.createEvent( \"MouseEvents\" );event.initEvent(\"click\", false, true);clickMe.dispatchEvent(event);}";
    }
    public static String getFocusPassWordJS(String sIDPassWord) {
        // Dispatches a non-bubbling, cancelable click on the password field.
        return "javascript:var elmTgt, eventTmp;elmTgt = document.getElementById('" + sIDPassWord + "');eventTmp = document.createEvent('MouseEvent');eventTmp.initEvent('click', false, true);elmTgt.dispatchEvent( eventTmp );";

    }
}
