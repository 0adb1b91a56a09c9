/*
 * Wraps one paged music listing under data.
 */
package com.talmevan.railways.network.response;

import com.talmevan.railways.network.response.model.MusicListResponseBody;

public class MusicListResponse extends BaseResponse {

    public MusicListResponseBody data;

}
