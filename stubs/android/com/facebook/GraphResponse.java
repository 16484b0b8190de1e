// Stand-in for com.facebook.GraphResponse of the Facebook SDK (facebook-login is left out: no Facebook
// service is reachable here): passed with the answer of a stand-in Graph request, which never fails.
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
