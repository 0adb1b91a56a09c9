/*
 * Adds a temporary access key id, secret and security token to the shared base response.
 */
package com.talmevan.railways.network.response.model;

import com.talmevan.railways.network.response.BaseResponse;

public class OssTokenResponse extends BaseResponse{
    public String accessKeyId;
    public String accessKeySecret;
    public String securityToken;
}
