/*
 * Lets the user pick one of two certificate sets embedded as base64 text, shows the subject RDN of
 * the chosen set, and hands that set on to an export screen. A radio group picks a loader. The
 * loader fills the string fields, decodes them into DER arrays, builds and initializes an
 * XCSCertificate from the arrays, and puts its subject RDN in a text view. The next button
 * releases that object and starts XCSTestExportCertificate with the four base64 strings. That
 * screen's result is then passed back to this activity's caller, and this activity finishes.
 * onCreate runs the NPKI loader first, so the strings are always filled before the button can send
 * them.
 */
package com.nortevia.xecurecertshare.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nortevia.xecurecertshare.client.XCSCertificate;
import com.nortevia.xecurecertshare.util.XCSBase64;

import kr.go.pelraro.nip.android.R;

/**
 * Implements the radio group listener so that onCreate can register this instance and get its
 * check changes in onCheckedChanged.
 */
public class XCSExportSelectCertificate extends Activity implements RadioGroup.OnCheckedChangeListener
{
	/**
	 * The object built from the current set. Each loader releases the previous one before making a
	 * new one, so the loaders leave at most one initialized at a time.
	 */
	private XCSCertificate mXCSCertificate = null;
	private RadioGroup mCertificateGroup;
	/**
	 * Package-private and looked up again by each loader with findViewById, not kept from
	 * onCreate.
	 */
	TextView        mSelectCertificateSubjectRDN;

	/**
	 * Base64 text of the current set. These strings, not the DER arrays, are what mOnClick puts
	 * into the intent. After the NPKI loader runs, both KM strings are null, so the KM extras are
	 * null too.
	 */
	private String mCertString = null;
	private String mKeyString = null;
	private String mKMCertString = null;
	private String mKMKeyString = null;
	
	/**
	 * Decoded bytes given to initialize. clearMemory drops them before leaving this screen.
	 */
	private byte[] mCertificateDER = null;
	private byte[] mKeyDER = null;
	private byte[] mKMCertificateDER = null;
	private byte[] mKMKeyDER = null;
	
	/**
	 * Set by each loader from getSubjectRDN. clearMemory treats a non-null value as a sign that
	 * mXCSCertificate was built and must be released.
	 */
	private String subjectRDN = null;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, because Android rejects a
		// feature request once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The layout has to supply the CertificateSelector, SelectCertificateInfo and next_button
		// ids that this class uses.
		setContentView(R.layout.select_certificate_type);
		
		mCertificateGroup = (RadioGroup)findViewById(R.id.CertificateSelector);
		// Registers this activity, so each change of the checked button calls onCheckedChanged.
		mCertificateGroup.setOnCheckedChangeListener(this);
		
		// Loads the NPKI set at start, so the label shows a subject and the strings are filled
		// even if the user never touches the radio group.
		getNPKICertificateSubjectRDN();
	}
		
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// Only this group's changes act. An id other than NPKISelect or GPKISelect leaves the
		// current set loaded as it is.
		if(group == mCertificateGroup) {
			if(checkedId == R.id.NPKISelect){
				getNPKICertificateSubjectRDN();
			} else if(checkedId == R.id.GPKISelect) {
				getGPKICertificateSubjectRDN();
			} 
		} 
	}
		
    /**
     * Not called anywhere in this class. It acts only on a view whose id is next_button, and
     * ignores every other view.
     */
    public void mOnClick(View v) 
    {
        if (v.getId() == R.id.next_button)
        {	
   	    // Releases the certificate object and drops the DER arrays first. The base64 strings are
   	    // left alone, because they are the extras sent below.
   	    clearMemory();
            Intent intent = new Intent(XCSExportSelectCertificate.this, XCSTestExportCertificate.class);
	    intent.putExtra("CertString", mCertString);
	    intent.putExtra("KeyString", mKeyString);
	    intent.putExtra("KMCertString", mKMCertString);
	    intent.putExtra("KMKeyString", mKMKeyString);
	    // Request code 10000 is the one case that onActivityResult handles. Any other code would
	    // leave this screen open.
	    startActivityForResult(intent,10000);
        }
    }

	/**
	 * Loads the NPKI set, which has a signing certificate and key only. The KM strings and DER
	 * arrays are cleared here.
	 */
	private void getNPKICertificateSubjectRDN()
	{
    	// Base64 text for the NPKI signing certificate. XCSBase64 decodes it below; its content is
    	// not parsed in this class.
    	mCertString = "MIIFxTCCBK2gAwIBAgIDPw2yMA0GCSqGSIb3DQEBCwUAMFcxCzAJBgNVBAYTAmtyMRAwDgYDVQQKDAd5" +
    				  "ZXNzaWduMRUwEwYDVQQLDAxBY2NyZWRpdGVkQ0ExHzAdBgNVBAMMFnllc3NpZ25DQS1UZXN0IENsYXNz" +
    				  "IDIwHhcNMTQwNjI2MTUwMDAwWhcNMTQwODI4MTQ1OTU5WjB9MQswCQYDVQQGEwJrcjEQMA4GA1UECgwH" +
    				  "eWVzc2lnbjEUMBIGA1UECwwLcGVyc29uYWw0SUIxEjAQBgNVBAsMCVNPRlRGT1JVTTEyMDAGA1UEAwwp" +
    				  "WGVjdXJlQ2VydFNoYXJlVGVzdCgpMDA5MDA0MjAxNDA1MjcxMTA3MzAwggEiMA0GCSqGSIb3DQEBAQUA" +
    				  "A4IBDwAwggEKAoIBAQCbhJ1RcVAlEqDVF+DtGV+fJ92gXMI40qHQtKQMSWkel8uWPCXMA0o31zncLgp9" +
    				  "ZF84QzNPcszMALivaGZer68FF3RtxruO1V8Xn0ClqAW6ldQTNMx/rn1E1uOxa7f41jS/T/2HfDgEmsus" +
    				  "XRS8f9uAsy6lW7Vm2m+o6bM4PqX9KIuoWIBtvQZtumgS4TOjmU3hgdtjlYxoSB8sA7DbOUEMuuZg8+C6" +
    				  "WS10xBw7DfpoKc1UymJTORk9j92f4j00UhJxAISLV9c6ON/Kq6BMPGwesKFktDboxv6vKttKoloD5wFf" +
    				  "2WWGD3nY99VV/5EXX2Mgakc0naL2MDPOoCopWXuNAgMBAAGjggJyMIICbjCBkwYDVR0jBIGLMIGIgBQU" +
    				  "j6BKC6Xz5vfMJkaxkNJdgJzS9KFtpGswaTELMAkGA1UEBhMCS1IxDTALBgNVBAoMBEtJU0ExLjAsBgNV" +
    				  "BAsMJUtvcmVhIENlcnRpZmljYXRpb24gQXV0aG9yaXR5IENlbnRyYWwxGzAZBgNVBAMMEktpc2EgVGVz" +
    				  "dCBSb290Q0EgNYIBJTAdBgNVHQ4EFgQUY8bAzJDORnQVHjf3IQ3Hs+I9FRIwDgYDVR0PAQH/BAQDAgbA" +
    				  "MH4GA1UdIAEB/wR0MHIwcAYJKoMajJpFAQEEMGMwMAYIKwYBBQUHAgIwJB4ix3QAIMd4yZ3BHLKUACDC" +
    				  "3NXYxqkAIMd4yZ3BHMeFssiy5DAvBggrBgEFBQcCARYjaHR0cDovL3Nub29weS55ZXNzaWduLm9yLmty" +
    				  "L2Nwcy5odG0wcgYDVR0RBGswaaBnBgkqgxqMmkQKAQGgWjBYDBNYZWN1cmVDZXJ0U2hhcmVUZXN0MEEw" +
    				  "PwYKKoMajJpECgEBATAxMAsGCWCGSAFlAwQCAaAiBCD3KoVOr3amqJOqPv1CDIfMSKjKFEREEAFi4Uau" +
    				  "2kiwNTB1BgNVHR8EbjBsMGqgaKBmhmRsZGFwOi8vc25vb3B5Lnllc3NpZ24ub3Iua3I6NjAyMC9vdT1k" +
    				  "cDE2cDE3LG91PUFjY3JlZGl0ZWRDQSxvPXllc3NpZ24sYz1rcj9jZXJ0aWZpY2F0ZVJldm9jYXRpb25M" +
    				  "aXN0MDwGCCsGAQUFBwEBBDAwLjAsBggrBgEFBQcwAYYgaHR0cDovL3Nub29weS55ZXNzaWduLm9yLmty" +
    				  "OjQ2MTIwDQYJKoZIhvcNAQELBQADggEBAFe/4ePuStI4BvNxitxQF0f7W1sATV8reBvZAaVg+AzwZooP" +
    				  "Gr1niqdxCKF4V6EzMWzmFNXbe4I1i0mdwkIN5mGRMqQFowu3jdZzAc2S4W0xeZR4AEtzTHdXMHVKBkQT" +
    				  "kX/MDCguvr7+9u8GvhDjj0o/5+zJPza5t8/lHe69TP8jLOIJRwae4M4vizD+dDzjgRJlRDeRX4BfmyHs" +
    				  "WMIEgPUwM7QXMXo1W8lc1G0RrrDsmPSozAtRNRYnJ4uXKxo9q5pq0kB1rLsOo/N1icYXEzLr1umuHdZ5" +
    				  "eIrJPbtHv+tMcUi2Fs4AIJ5e9IzQW9u2Jamjbn8ma1xEetSzVZYsErQ=";
        
    	// Base64 text for the key that goes with the certificate above. It is decoded together
    	// with it.
    	mKeyString = "MIIFEDAaBggqgxqMmkQBDzAOBAgqAz7KcIsbNAICCAAEggTw+TcW5jcQrShMbBYlcgdE0gS1RHM1y7Sl2ivF" +
    				 "mW0njyD34UzSb2RcOD4Upru5QLlxW6Ponrg9BDx/JRn6zclRVTUKcldZ8XRis+0TOgU/aJis4rvqBxr1" +
    				 "QUvuzv+nRijzOMADvBLR6qecwjyaNWOxUiPFPtjCmtISXKlcTJyKZmRG2FbnNslJ2CuCak+QirxGYsl9" +
    				 "i87WNOPh57I5YArCr56vPUDvnKfNGFtnmACOt8yG2woQmOW//mO+TR8K1YyRBCzhN+oPQz2QgqXi/VZ0" +
    				 "UvTf8mvn+E3w10GvnABxA3aeXR8YQM3Kkh1J6SA4h0+rIR74cFtot0Ob55qrhhfft6zYsvfuQxmrl6WZ" +
    				 "SQ8f1enubZw+3tz8yU2d84ywg0xiAe7y5GQTJ58DTmxRdn3VOdANL8v+fflZpIrA0OZBluD8f5sxfES2" +
    				 "RWH0+n1pHyaU+kJQGjk/fLrdCr89nh+6NyhNKOJtCHSG+MmXakuVDM+Fkl+tlCzm0FuHJeHTxK6cs3Jo" +
    				 "B5xxW8PK2NEWC2JMoPNDXFhQ7neFwv9MiP4mcDtWkFunSm7yVlpzhipUTJbhazxOSCLJxpYgY41yiutX" +
    				 "ww80E0s1T6QN1n6hQRMhSmHPOJ6uFKGOlbkG3mgXTi9ATiJ+bf+RP10/QBCuH+iYEalHvnrcotthh22G" +
    				 "C5uIbae+7BDbKceXAJuKlWJ6Rz7+SFzPAc+IQW/Uzrc8P2KzOCAoiykMr/PjBF/NkVxo13XUkV749Zgy" +
    				 "bGbKiLhwlM09hfBi6M80EuUgE/lfhdI+enkYizjMUoMtomPAPNZQDqYxwDXXp0bdKsbguqRszgSKP8gD" +
    				 "I/aVrDTBFE7IhJ+a+k7eXvlyJbqnS+TQBlxl70OKYoeWrNqb9MzquIJlbOyRLOtcyj80mT/jwsWOqW5S" +
    				 "qzWaGwjZOBPXN+oc6W2AUVbOaFJyKiacWVg/Xwxwm2BTBEgp+nWh/slh04fWwpnaLS2uTDgFGCr87+0K" +
    				 "NFUHArN+YqwIV8R7ABOeuVNvakfzwOxVbTYFkft1l4QG73hX/0F5HKnkPxSnqwpkvUspUobmFzDsS0ej" +
    				 "zlSixA4pbfezbtbWvoOKeOlmaCvVaYXz15WpJ5H4+qBIb9xSM237m3NJh7FrKk5lxaoX9EVu6YBhHxu0" +
    				 "Cti5P6OyMMXA7qR2uG/auF//Tk9m1q57ICGMnAlWwO+L0Vc1FdCFRh0i3YoilgDKTcpdfTJTTZeDlPb4" +
    				 "yzYNh8watTLqP2E8onrnytQQ/n+H6M/h8k2RlwyYGnj2mWRy3KN8/Q+luMdG6yTySjKaE9tuq21LuWz2" +
    				 "JhGy3u/piltQq8DDsj7EnCEOlFFdqrb7WzysX3hH3nsQjhuRmsiz1Rbcp+7bd7wlKNbRoB5aid622mhL" +
    				 "/yij/qkkRXAbQquvn+bF7ocHEdq/X1ihX+UQBLmiLA/K1kkWNFiX5CCevq1Mw3OBGZ9pHwFR3gUxxBFe" +
    				 "9W3Kc/DJ2D/qpomGrubiTNj9xGU5Eg5nZSaI02YWVMhhYpCxjSCRso0aGXJ8NIsiL1QAYZ43CTnvHspb" +
    				 "DQ1SQQdHEsyvJ+Oml7GlkVWAtKdXEWjBKC4C691GAqnEbUL33oTIwJp/m0kCfwBLPWVkW55Naw+4GFtY" +
    				 "8TP0rWQNouaeeVbrKhgQ9ahelX+bdgP62tR5bz02RufuxoVwFA==";
    	
        // Decodes the text into the DER bytes that initialize takes.
        mCertificateDER = XCSBase64.decode(mCertString);
        mKeyDER = XCSBase64.decode(mKeyString);		
        // Clears both KM parts so initialize gets a signing-only set. Without this, switching from
        // GPKI back to NPKI would carry over the GPKI KM pair into the object and into the intent
        // extras.
        mKMCertString = null;
        mKMKeyString = null;
        mKMCertificateDER = null;
        mKMKeyDER = null;
        // On the first call the field is still null and nothing is released. Later calls free the
        // object made for the previous selection.
        if(mXCSCertificate != null)
            mXCSCertificate.releaseObject();
        mXCSCertificate = new XCSCertificate();
        mXCSCertificate.initialize(mCertificateDER, mKeyDER, mKMCertificateDER, mKMKeyDER);
        // The RDN comes from the newly initialized object, so the label always matches the set
        // just loaded.
        subjectRDN = mXCSCertificate.getSubjectRDN();
		mSelectCertificateSubjectRDN = (TextView)findViewById(R.id.SelectCertificateInfo);
		mSelectCertificateSubjectRDN.setText(subjectRDN);
	}
	
	/**
	 * Follows the same steps as the NPKI loader, but fills all four parts, so initialize and the
	 * intent also get a KM certificate and key.
	 */
	private void getGPKICertificateSubjectRDN()
	{
    	// Base64 text for the GPKI signing certificate. It is decoded into mCertificateDER below.
    	mCertString = "MIIHsTCCBpmgAwIBAgICClcwDQYJKoZIhvcNAQELBQAwNDELMAkGA1UEBhMCa3IxEjAQBgNVBAoMCXNv" +
    				  "ZnRmb3J1bTERMA8GA1UEAwwIc3ViY2FfMDIwHhcNMTQwNjI2MDgyMDQ4WhcNMTUwNzMxMDgyMDQ4WjA8" +
    				  "MQswCQYDVQQGEwJrcjESMBAGA1UECgwJc29mdGZvcnVtMRkwFwYDVQQDDBAwNDYxNDA1MjYwMjYyMzU0" +
    				  "MIIEVTCCA0gGCCqDGoyaRAEVMIIDOgKCAQEA06JCkfYAsdIh+IlTv526yLo+Ilez1tY58n1XMQrDlzqV" +
    				  "O01R7CWenmf1iufchGF7mVHi1DBCMFOZt2LThUROTJeCbCZHWvu26CA9+EyIcYx1aq/56H9z6UpGbcxL" +
    				  "JsBKVL+0Ptqq3qc7tjtNIBh7+/pb/JPyUBIislWm+XoRbb9QfuZgEzWEOj9ZmFi+0b0mVkIhI+lVqEXw" +
    				  "yuCScW7fFuJioXkiIR2NAURyiwUmVQMvaiuX/ANPYkrO91K/3AqcjoMEtBPrbxLQphK8SBfzAPuzLMM+" +
    				  "kwE1XWYhDcOMwF6H8qmHGUqk2AURmfvM9HvWjlBSZ0W7ax8fKQiE2pp36wIhAMpTRINGvTjp9CqG1MmJ" +
    				  "IJFj72kkHvm155+rt3vQKeFJAoIBAQCM4Uq369VUmHY1/KpkEijnLoBt1q1ZRl0L2k2LixAe5IYkX7wx" +
    				  "DO+PAPl7ejxiACMosJPJinPJj+/w/uQce/YDgu56WY+OjjR3e7ir0bUVYI/TO2MWkako+RbNO5mI2Exi" +
    				  "SAF28kQnKq3pjjrdBEiSEtr4rTXA1JQyGKlX8rQKLhUTAxpeWU1g8fmSiNMZFe1pu3krUlX4h6RwF+Sn" +
    				  "pEAJgHLRufOGuH2auD/51bE/VW6WDK5OjZesn9QtDc8mRQ/a3kg+65QcrgnQKc1MEuHUM9vsYB6Ij+zv" +
    				  "xAMKFOA4hlW1aXpIJOccV0PJTteLbdFPqlCU8OckOPGHyMsf32m+AoHhAIXjlmL+GgCHP9s1fAPuHws0" +
    				  "PuQcrzqFnc/Bq7wikWYNdkclnArhisW1vhoE0Ql9fh9TfepYZvo5MlWukJPxqZt94u90otHx+/pRcNKQ" +
    				  "GqGWfnQQd+tPilKVWBphIBy0aaD7nJcTvcC0jV5+sWqQq4fZgA2jl019uusG/sJfP/zFACsZwW8+soBe" +
    				  "8qvNTnA4MN9C69uJTeGqeLAR0gFI0IpqaYIovo+eTpAS/OZGwYpM/AILHO/zOZ3n6DrFgoYSm0dBvn/J" +
    				  "Kf8xrwQucNqfLQ6dBsr4zXjbzLBmfWvNabFNMCcEIBuOmwsO+juM9LlHr3628EJYwNlK33gJlNcGpsPZ" +
    				  "cZ5MAgMBbCIDggEFAAKCAQAWsLtK20Nsru1dlSVNcx3YlTf7tP/Ne1IfZYgb6hDjs5aPcY8R3c2aMry2" +
    				  "DNpLHTMZHNAQg858AaZ2Yz0cbF/en6/spaJUsAqjjo+bz1fz5veWwWWlm1iFTwFoX/Ct/St4DLb7O+6o" +
    				  "3PhYjKt3YV/8tqiJ7wxyzidj6ue+2on1ulKUhRRyCrjJL1rf2ezkqmYTeB4R45IbMI7ylYHZd1q1iRbf" +
    				  "q0wHaCJWviKPfkjLxZc0iIMq/QuKUS/MNCgGl0jJcYiWnz0Pz2sboXGzXZ+OTlP8f8T1pDYfBjZGbo00" +
    				  "JmLGLyQpRLGI7Rz52IoqPX+mkUchWUj7nMXLINn9r3dUo4IBkDCCAYwwHwYDVR0jBBgwFoAUwByr1IXJ" +
    				  "k6eB4b7sRbA837bAfvcwHQYDVR0OBBYEFGAb6tQWoXx/K4jSiK+BRdLT0xnxMA4GA1UdDwEB/wQEAwIG" +
    				  "wDAVBgNVHSAEDjAMMAoGCCqDGoaNIQICMGcGA1UdEQRgMF6gXAYJKoMajJpECgEBoE8wTQwI77yfP++8" +
    				  "nz8wQTA/BgoqgxqMmkQKAQEBMDEwCwYJYIZIAWUDBAIBoCIEIPkVVlQS1yYt2Iv4rXRhMmDuafBg3xlO" +
    				  "rjiFElkkkBoEMAkGA1UdEwQCMAAwZAYDVR0fBF0wWzBZoFegVYZTbGRhcDovLzE5Mi4xNjguNzAuMTA5" +
    				  "OjM4OS9jbj1jYSwgbz1zb2Z0Zm9ydW0sIGM9a3I/Y2VydGlmaWNhdGVSZXZvY2F0aW9ubGlzdDtiaW5h" +
    				  "cnkwNgYIKwYBBQUHAQEEKjAoMCYGCCsGAQUFBzABhhpodHRwOi8vMTkyLjE2OC4xMC4zMDoyMDEwMzAR" +
    				  "BglghkgBhvhCAQEEBAMCBaAwDQYJKoZIhvcNAQELBQADggEBAIPM1dBWUp5l7d724eUXfiwyQ9OheC5Y" +
    				  "WVie6iW33sIJVV5N8IfPdScv9D8lL+ynfUeuWjv0L8v4KuT+/6Xo814by2BonCF/QOtBq3pMHa5ju8qd" +
    				  "J2Xc7Db03Fddl+g5qKzRsnvPfMh81owN/vb3u0PjSSQkDyqKmP/KXrGrgljicCyO2956vxCQK1NTXMaE" +
    				  "iOL4X/n0JMzd1OlOjupQ2G1ZhLuE8bWb+xDqptvS51IJo3oKdJi+xFjdFfBl89deU7if9meEH9U2NlTA" +
    				  "uPMhtIF/jEVW0FN0Bzgn6jfPKQMz4qCMG7O8XuxNFJ/K4e2CkRZ/j74OOcTcHgskY91gri8=";
    	
    	// Base64 text for the signing key that goes with the certificate above.
    	mKeyString = "MIID0TAbBgkqgxqMmkQBBAIwDgQIipIAQX58h2sCAgQABIIDsBzf0zAO10h8yR/3RROJBZOybuXG6LvB" +
    				"dDWtoWKYxxihdTRgP+tXrIbQvUU/YkWGmX0DGFXhHtljYkMjhN9L/XcGj0hmn0Ce5bE8M6dr8Qwk5vES" +
    				"mlQMPn8/WLs7fc7b1Npm1kZ4bbctT9xfn22zwWwI9Zee71t3fPyfusCfA53kjSydC90i6EcfD1QFDizJ" +
    				"YfrPm1q6ZY6W2QuPtvzVgkxJXDItcJWtkXyZgW4/VfOoEMA9Bapl7qjWu8522ns/Jn0a2mZnjUwHzF9d" +
    				"PDy6J290iy49vNtyUs2pE9mFiYyfTdQB+xFuAKkdudFKT9sQaDbTWKjutXK0WX/3DM0SIQIHdo7dRNfi" +
    				"GItmLuetz7ZgLN9Hzm4nrTCppWEdM9AObBAn/oaH2JxxDS+eG7HDslzY0FeGxAOYYi2Mg/PxXOwnyixR" +
    				"VNI+lL9elgfQwgMvvO+IJv3U7JS7axn7/EyWMT6gxSfcT/TFsloXvNi6d5TnVQnudPkBwGPTSOANpTVf" +
    				"6lUS5e2Yk7PRk2dWPjEfQDIrobcDcDqHdxOdsxdiMicHpJsWVueSEIitlwMPVzpHjGyzbhdDY6Rm9tQh" +
    				"esaYvD5nr7LleKfHo23DTUtDVkj4Cium0gLEGTgxzRHW/wZ5I+xHb9fak8rPK9tMaCoXHKc0n60n5pSy" +
    				"lM4UBo9qwgK0P14G/mk6hH0ZuT1xggwhvRSeuBPCUKkGekHTsJLh0IrHg7YpdM3CTvaL44yqb8lsMPNO" +
    				"QOieTu/l6VLyx37MbYuni9aFllUNBdGEsAh4ADVOL/cDmqteSi+SojVhWhga5Ulxf4rXmB3fU7QVgsiM" +
    				"Lx9vua0HKY9TMXwafyH6pXXwginSZ7E4zJWpYObXTKnXJJivYJMgLhrVNJ5SdDmZCDqDypYurN+RCD46" +
    				"joOUEdeo5SjN02ytgCNCp9UzqpHP5BI7rdfmntIpmX4Ls/34XgHJXvy7yCnoD7umHa6/sVOfcXyv6Pjr" +
    				"b9R+L6ik8WN+HtgUG3yQhD5TaayL4wtOHybDXKlVVk1j794GAVPYQDVwGhsBeyhXoRqoJRB3aXhztneo" +
    				"cy8wydmeXju3sd1ey9HIu9P5GwhvVoF9i475HiBJKwB7zJe3mcvF0JCXfHq+fCtq2d0yiB0FQrCshvJZ" +
    				"fQoZhaHGjKTU3I6rXlS9IBrNDPeq5eK+km+N52rw7VMf8ZemfrNWx13KlSVn06FT5z6KPOdHYETH7MA7" +
    				"UWLXz25zXYm9Q3PSjUq1NTt6cIqE";
    	
    	// Base64 text for the KM certificate. Only this set has one, and mOnClick forwards it as
    	// KMCertString.
    	mKMCertString = "MIIEfjCCA2agAwIBAgICClgwDQYJKoZIhvcNAQELBQAwNDELMAkGA1UEBhMCa3IxEjAQBgNVBAoMCXNv" +
    					"ZnRmb3J1bTERMA8GA1UEAwwIc3ViY2FfMDIwHhcNMTQwNjI2MDgyMDQ4WhcNMTUwNzMxMDgyMDQ4WjA8" +
    					"MQswCQYDVQQGEwJrcjESMBAGA1UECgwJc29mdGZvcnVtMRkwFwYDVQQDDBAwNDYxNDA1MjYwMjYyMzU0" +
    					"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkF9uZ+fiN72sxFjPTx1CyUElrs4G68dffz0K" +
    					"5anc3LeOvyEYHH5tjdpz5IVzqP0t2gIaZxSzK4X0QkngtXulXBo50I+vgaymNNbQ1lMWEB4RB9Q0c3BX" +
    					"J4/35zKllcERa3xdbwCafzena17X+mCY4Zy3BrfXF6SdyG6jDExEkFsFXwfrSeiXIOwn+ZiyKxqrds7i" +
    					"nhIYeLiucSbnGgk8AbzLsPjSdZwnDJPliR5Bd4gX2884iXXew9aq401oCwsdwfERy31CuVG3qIZiey9X" +
    					"LbILnxhm5Xiibm+RlGdTk1NqY+ZH5WHsH+k/z/nhJhc64npS/rHbzd5hMzUrntGg4wIDAQABo4IBkDCC" +
    					"AYwwHwYDVR0jBBgwFoAUwByr1IXJk6eB4b7sRbA837bAfvcwHQYDVR0OBBYEFI4Ub+ljrlMD5BNSaqmp" +
    					"UpXqP8QXMA4GA1UdDwEB/wQEAwIFIDAVBgNVHSAEDjAMMAoGCCqDGoaNIQICMGcGA1UdEQRgMF6gXAYJ" +
    					"KoMajJpECgEBoE8wTQwI77yfP++8nz8wQTA/BgoqgxqMmkQKAQEBMDEwCwYJYIZIAWUDBAIBoCIEIPkV" +
    					"VlQS1yYt2Iv4rXRhMmDuafBg3xlOrjiFElkkkBoEMAkGA1UdEwQCMAAwZAYDVR0fBF0wWzBZoFegVYZT" +
    					"bGRhcDovLzE5Mi4xNjguNzAuMTA5OjM4OS9jbj1jYSwgbz1zb2Z0Zm9ydW0sIGM9a3I/Y2VydGlmaWNh" +
    					"dGVSZXZvY2F0aW9ubGlzdDtiaW5hcnkwNgYIKwYBBQUHAQEEKjAoMCYGCCsGAQUFBzABhhpodHRwOi8v" +
    					"MTkyLjE2OC4xMC4zMDoyMDEwMzARBglghkgBhvhCAQEEBAMCBaAwDQYJKoZIhvcNAQELBQADggEBAKL8" +
    					"4bn84HN/YwLuoggFUqEiVT1YsvKDhN2cvFKmnW/sIAx8hjYb+70vvJYFB2FAQ1akqQ4ReEy+AUk8Totc" +
    					"F9VN7q9NnmNp/9ghNlsaGqbij0pY+2eZjR1wPC936WGc+Xr3gzrDayb5Tr/Bm4v7lSJEi4YXlCwhpOvR" +
    					"2u7t99nqaCvryqolmxPb31d06kE4lJzctplhDHRqS9a3Ef2sIo8l0YAgdXXvNkgfv4mYqFbisnGDFyqg" +
    					"hMHgCdHjOpf3a3RFECzSWf7HXoLUNrKVJVpafAURt1UWq9ZMHQXH/nPkDg4z7HnTqPPLNIBZw33MGY5c" +
    					"9h93p2j3k0pY8gU53cY=";
    	
    	// Base64 text for the KM key that goes with the KM certificate. It is forwarded as
    	// KMKeyString.
    	mKMKeyString = "MIIE8TAbBgkqgxqMmkQBBAIwDgQIH8416hmJNqQCAgQABIIE0Evh5B8N/zjSiQcKMqYic74BF1x2" +
    					"wLSfhvqzpW9r6js4SR71JzMNleA6a+BrqPNxkqygBNR89HogwPEUliJ2Bs6zJ7qd4M4r9zNacO4FPCBn" +
    					"MkcBQEPezRX2P6t6wDOb3pnGCsQPxE+d9tPL9mAuP2HFm7WO/k1hY21fdrJfgX+hzQADz10/RE4MxBNB" +
    					"c0GrZQinO0axFncjyXz9XUWKSr8+w1oikzQnZfyXN8rbW/B6vttZROIeBJy1egYIkx+HXBHq6HjvL30s" +
    					"0nOs8nuvQKiv78Z6ppElGpLlq5PXnCx7hqgQKphl81+HHM70bv/H1EEaezvEl9qyUISXh4jqyKQJfR8V" +
    					"8CmGwBP1NVmGgWDmR5ygpgGiRJepxgLCRIQ27CpYBEwJLZFw5kZ167l7blq1QaBqsbotjprI8xr/pVV4" +
    					"bbiaY+eV8+hWGbHzUkvS5IW8j3lNZm17rxbrtYxvvrKOPcdRX41EmM1o9E5wnnnvRnOEbrq94aopglSy" +
    					"I8jQx3gwy5YkER0eqKpkaKyCk3UCDcQjXmBVYuUMmqm4x4NNbOy30kydYUHzxx9mEMhzWiO7zEu36BzH" +
    					"pfRhM1xT3qitMlW/IRFX29VeKl70PIALLDKYrAfMmv4bts3b1zir3Z74FcVomxc8/XtWZP3RCox2+QLa" +
    					"Hk0DcrJBxotjX8t9UVj0KWE4I6xN/3xxCj9iaAyGEJUo0A0hfwOlRc+isilBzyxcwD8br5OAhzOqe/7P" +
    					"XNiOa6hTlxgxct2rhOIVDvHa1bVHWpLOWsli6CZ85ej6rbAaKcemEuutFIBsZ6Ki9rDXpZ0lu4kSXWVK" +
    					"6ixyUWR8xuWoeVRvKcJAbb3Q/4snHkidkO76+s2Mm+LLjkkUcUfNiYzIL/xI1DMELNebDC4mQTIYDGvF" +
    					"GReb+jDWxPHUUaO44GhXSi29224qTD1wNQ6F18ToFJ8BF/7GTZxNlRwHb6jObXuEuAz0UW2l3N9w2Mgu" +
    					"MO+2tskLBdyBDlg2QsVLaIK4ElLD2kh0IhxyL247RqHRIKFTdBpZJQUMC9K8wqHP+1pVkAb3liyb/3XY" +
    					"mY4oFD+9XTZ4IALB7UFmu39oBW3/iQXYErZcOSdWNwrFZp4M+aSCynlN2CN1VW5PhRFszkWim042W2HA" +
    					"Iy2B74/8yhYBSWUqGUrkKvflUr+izQHXYeiX8hRf9UGmPTQngR1aFlJ1Rwicy0DRi9FQk7EZwe44Js1f" +
    					"MuEYH3ZWTSHoPRUHb4TbZjLkqNQ7GhxbAR4xDd/EV71NluchJ+xYPaITndnOzNYYYutCdvfjtY/hmvYR" +
    					"BthI8sGak8fdgRaaUIWfI+HGlpa24TCWjnzPzz49segWHBOOVyVEMS49yIWXSQp88eJ3J0iDxVggl2JN" +
    					"8G0y6xQ/IoVpRS/GvyFEFGZIwosV4BtIw6CTOo7rL8uplwLCYdX1TH3YYM0UQFS1K+RMqlyMP/8/1Ss+" +
    					"DUBzOl6L+3GiCRM4ikP85twuMid7NT0jzsQYvDNlVw2AhyFa7CylTbuRtPrUorMpujLYfRH0+U8lQlvZ" +
    					"mjShZQVoaTK0vHyYBoQvlicqip22zWE0KD46cAyg7pHY4nl2l4vncQ7wcL5giiODkSr4RPNwxBzpMDuq" +
    					"tNR9UwgH4fDZD1c6";
		
        // All four strings are decoded here, so unlike the NPKI case every array passed to
        // initialize is non-null.
        mCertificateDER = XCSBase64.decode(mCertString);
        mKeyDER = XCSBase64.decode(mKeyString);    
        mKMCertificateDER = XCSBase64.decode(mKMCertString);
        mKMKeyDER = XCSBase64.decode(mKMKeyString);
        // Frees the object from the previous selection before replacing it, as the NPKI loader
        // does.
        if(mXCSCertificate != null)
            mXCSCertificate.releaseObject();
        
        mXCSCertificate = new XCSCertificate();
        mXCSCertificate.initialize(mCertificateDER, mKeyDER, mKMCertificateDER, mKMKeyDER);
        subjectRDN = mXCSCertificate.getSubjectRDN();
		mSelectCertificateSubjectRDN = (TextView)findViewById(R.id.SelectCertificateInfo);
		mSelectCertificateSubjectRDN.setText(subjectRDN);
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Gets the intent that started this activity, not the child's data. That is what goes back
    	// with RESULT_OK or RESULT_CANCELED, and the child's own data is dropped.
    	Intent intent = getIntent();
    	switch(requestCode)
    	{
        	// Only the code used in mOnClick is handled. Any other request code skips the switch,
        	// and the activity stays open.
        	case 10000:
        		// Copies the child's code to the caller. For example, a child result of 11000
        		// becomes setResult(11000) with no data. A code not listed sets nothing, so the
        		// caller gets Android's default RESULT_CANCELED.
        		if(resultCode == RESULT_OK)
        			setResult(RESULT_OK,intent);
        		else if(resultCode == 11000)
        			setResult(11000);
        		else if(resultCode == 100000)
        			setResult(100000);
		        else if(resultCode == RESULT_CANCELED)
        			setResult(RESULT_CANCELED,intent);
        		// Runs for every result code of this request, so this screen always closes once
        		// the export screen returns.
        		finish();
		    	break;
    	}
    }

    /**
     * Releases the certificate object only when a loader has run, which subjectRDN shows, and then
     * drops the four DER arrays. The strings, subjectRDN and the mXCSCertificate reference are
     * kept.
     */
    private void clearMemory()
    {
    	if(subjectRDN != null){
    	    mXCSCertificate.releaseObject();
    	}

	mCertificateDER = null;
	mKeyDER = null;
	mKMCertificateDER = null;
	mKMKeyDER = null;
	// Only asks the runtime to collect garbage; the call does not force collection to happen.
	System.gc();
    }
    
    // End Activity when back key pressed
    @Override    
    public void onBackPressed(){
    	// Frees the loaded object and its DER bytes before leaving. finish is called with no
    	// setResult here, so the caller sees RESULT_CANCELED.
    	clearMemory();
    	finish();
    }    
}
