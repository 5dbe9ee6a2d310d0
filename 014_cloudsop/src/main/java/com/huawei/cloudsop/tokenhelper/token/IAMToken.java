/*
 * Narrows a parsed token to its "token" JSON member, then reads the source from the user name and
 * the destination from the domain name.
 */
package com.huawei.cloudsop.tokenhelper.token;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.bsp.remoteservice.exception.ServiceException;

@Deprecated
public class IAMToken extends Token {

    public IAMToken(String plainToken) throws ServiceException {
        super(plainToken);
        // If there is no "token" member, JsonNode.get returns null and jsontoken becomes null.
        if (jsontoken != null){
            jsontoken = jsontoken.get("token");
        }
    }

    @Override
    public String getSource() {
        JsonNode userNode = getUser();
        if ( userNode != null ) {
            String userName =userNode.get("name")==null?null:userNode.get("name").textValue();
            if ( userName != null && userName.contains("/")){
                // Returns only the second slash-separated part: "a/b" gives "b", and "a/b/c" also
                // gives "b".
                return userName.split("/")[1];
            }
        }
        return null;
    }

    @Override
    public String getDest() {
        JsonNode domainObj = getDomain();
        if ( domainObj != null){
            JsonNode name = domainObj.get("name");
            // A missing domain or name yields "" here, not null as getSource does.
            return name == null ? "" : name.textValue();
        }
        return "";
    }
}
