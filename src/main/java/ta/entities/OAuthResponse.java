/*
 * Field names use the response's snake_case keys so deserialization by field name fills them
 * directly.
 */
package ta.entities;

public class OAuthResponse {

    public String access_token;
    public String token_type;
    public String issued_at;

}
