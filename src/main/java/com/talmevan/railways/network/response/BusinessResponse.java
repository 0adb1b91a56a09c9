/*
 * Wraps a list of organizations, each carrying its own departments, under data.
 */
package com.talmevan.railways.network.response;

import com.talmevan.railways.network.response.model.BusinessResponseBody;

import java.util.ArrayList;

public class BusinessResponse extends BaseResponse {
    // 机构及其下属部门列表
    public ArrayList<BusinessResponseBody> data;
}
