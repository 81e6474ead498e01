/*
 * Decides once per process whether the app's signing marks a development build and caches the
 * answer in a static field. No signatures at all counts as development, as does a signature with a
 * fixed hash code or a certificate whose subject is the standard Android debug name; anything
 * else, or a lookup failure, gives false.
 */
package com.briviza.services.portfolio.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class ConfigurationUtils
{
   private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

   /**
    * Null means not yet computed; after the first call, later calls return the cached value and
    * ignore their context.
    */
   private static Boolean _isDevelopmentBuild = null;

   public static boolean isDevelopmentBuild(Context context)
   {
      if (_isDevelopmentBuild == null)
      {
         try
         {
            PackageManager packageManager = context.getPackageManager();
            Signature[] signatures = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0)
            {
               _isDevelopmentBuild = true;
            }
            else
            {
               sigcheck:
               for (Signature sig : signatures)
               {
                  // A signature matching this fixed hash code counts as development without
                  // decoding its certificate.
                  if (sig.hashCode() == 348984625)
                  {
                     _isDevelopmentBuild = true;
                     break;
                  }

                  // A signature that does not decode as an X.509 certificate is skipped and the
                  // next one is tried.
                  try {
                     CertificateFactory cf = CertificateFactory.getInstance("X.509");
                     X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(sig.toByteArray()));
                     if (cert.getSubjectX500Principal().equals(DEBUG_DN))
                     {
                        _isDevelopmentBuild = true;
                        break sigcheck;
                     }
                  }
                  catch (CertificateException e) {}
               }
               // Still null here means no signature matched, so the answer is false.
               if (_isDevelopmentBuild == null)
               {
                  _isDevelopmentBuild = false;
               }
            }
         }
         catch (PackageManager.NameNotFoundException e)
         {
            // If the package cannot be found by its own name the build is treated as not a
            // development build.
            _isDevelopmentBuild = false;
         }
      }

      return _isDevelopmentBuild.booleanValue();
   }
}
