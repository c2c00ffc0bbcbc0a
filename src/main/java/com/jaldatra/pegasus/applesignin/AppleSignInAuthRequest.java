/*
 * Holds one Apple authorization attempt: the Unity task to complete, the redirect prefix to watch
 * for, a random state value and the authorize URL built from them.
 */
package com.jaldatra.pegasus.applesignin;

import com.jaldatra.pegasus.nativetasks.IUnityResultTask;

import java.util.UUID;

public class AppleSignInAuthRequest {
  public final IUnityResultTask UnityTask;
  public final String RedirectUri;
  public final String State;
  public final String Uri;
  
  public AppleSignInAuthRequest(IUnityResultTask unityTask,  String webServiceId, String redirectUri) {
    UnityTask = unityTask;
    RedirectUri = redirectUri;
    // A new random UUID for each request, which the fragment later compares with the state echoed
    // in the redirect so it can reject replies meant for another request.
    State = UUID.randomUUID().toString();
    
    // Example request:
    // https://appleid.apple.com/auth/authorize?client_id=[CLIENT_ID]&redirect_uri=[REDIRECT_URI]&response_type=code%20id_token&response_mode=fragment&state=[STATE]
    var sb = new StringBuilder();
    sb.append("https://appleid.apple.com/auth/authorize?");
    sb.append("client_id=");
    sb.append(webServiceId);
    sb.append("&redirect_uri=");
    sb.append(RedirectUri);
    sb.append("&response_type=code%20id_token");
    sb.append("&response_mode=fragment");
    sb.append("&state=");
    sb.append(State);
    Uri = sb.toString();
  }
}
