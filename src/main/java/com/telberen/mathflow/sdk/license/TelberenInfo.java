/*
 * Supplies the FlexLM library with the vendor data it needs: a fixed vendor name, a public key
 * chosen by signature strength, fixed seed and key arrays, and a default strength. FlexlmLicense
 * passes an instance to LicenseSource.createLicenseSource, so these values govern how the license
 * file is checked.
 */
package com.telberen.mathflow.sdk.license;

import com.macrovision.flexlm.FlexlmConstants;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.VendorInfo;
import com.macrovision.flexlm.misc.FlexlmPublicKey;

import java.security.PublicKey;

public class TelberenInfo extends VendorInfo implements FlexlmConstants
{
   public TelberenInfo() throws FlexlmException { }

   public String getVendorName()
   {
      return "telberen";
   }

   /**
    * Strengths 2, 3 and 4 each map to one fixed key paired with the vendor name, and any other
    * strength returns null.
    */
   public PublicKey getPublicKey(int strength)
   {
      switch(strength)
      {
         case 2:
            return new FlexlmPublicKey(getVendorName(), "669BD4385F7140EBC2D06A2D7731EC96");
         case 3:
            return new FlexlmPublicKey(getVendorName(), "669CE4F94AF159A3D429C4FFE9EF4E20FA81DDBE056B");
         case 4:
            return new FlexlmPublicKey(getVendorName(), "6608E01BD4FC683DA806598DB9474FC612ED31C7ACB2A4F0B64E55BE414E93");
         default:
            return null;
      }
   }

   public int[] getEncryptionSeeds()
   {
      return new int[] { 0, 0 };
   }

   public int[] getVendorKeys()
   {
      return new int[] { 0, 0, 0, 0 };
   }

   public int[] getCroKeys()
   {
      return new int[] { 0, 0 };
   }

   /**
    * Strength 4 matches a case in getPublicKey, so the default strength always has a key.
    */
   public int getDefaultStrength()
   {
      return 4;
   }
}
