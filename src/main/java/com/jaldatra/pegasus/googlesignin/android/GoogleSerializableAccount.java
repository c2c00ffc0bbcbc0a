/*
 * Copies the fields of a signed-in Google account into plain public strings so Gson can write them
 * as the JSON shown below.
 */
package com.jaldatra.pegasus.googlesignin.android;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

// {
//   "Id":"123123123",
//   "DisplayName":"example",
//   "GivenName":"example",
//   "FamilyName":"example",
//   "Email":"example@mail.example",
//   "GrantedScopes":[
//     "email",
//     "openid",
//     "profile"
//   ],
//   "PhotoUrl":"https://photos.example/2136127vdkfjjlsdl",
//   "IdToken":"asdnj1kk2n3kjhsdf...",
//   "ServerAuthCode":"2131klsdkf...",
// }
public class GoogleSerializableAccount {
  public String Id;
  public String DisplayName;
  public String GivenName;
  public String FamilyName;
  public String Email;
  public String[] GrantedScopes;
  public String PhotoUrl;
  public String IdToken;
  public String ServerAuthCode;
  
  public GoogleSerializableAccount(GoogleSignInAccount account) {
    Id = account.getId();
    DisplayName = account.getDisplayName();
    GivenName = account.getGivenName();
    FamilyName = account.getFamilyName();
    Email = account.getEmail();
    // Each granted Scope is turned into a string with toString(), giving a plain array that Gson
    // writes as a JSON list.
    GrantedScopes = account.getGrantedScopes().stream().map(scope -> scope.toString()).toArray(String[]::new);
    
    var url = account.getPhotoUrl();
    // PhotoUrl stays null when the account has no photo, and Gson then leaves it out of the JSON
    // by default.
    if (url != null) PhotoUrl = url.toString();
    
    IdToken = account.getIdToken();
    ServerAuthCode = account.getServerAuthCode();
  }
}
