/*
 * Plain data holder for an Apple sign-in result; Gson writes its two public fields as the JSON
 * shown below.
 */
package com.jaldatra.pegasus.applesignin;

// {
//   "IdToken":"eyJraWQiOiJBSURPUENoc...",
//   "ServerAuthCode":"c68f6690707...",
// }
public class AppleSerializableAccount {
  public String IdToken;
  public String ServerAuthCode;
  
  public AppleSerializableAccount(String idToken, String serverAuthCode) {
    IdToken = idToken;
    ServerAuthCode = serverAuthCode;
  }
}
