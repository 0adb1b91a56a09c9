/*
 * Retrofit calls for consultation message boards and their chat threads: listing and creating
 * boards, then listing and adding messages within one board.
 */
package com.talmevan.railways.network.request;

import com.talmevan.railways.network.response.MsgBoardAddResponse;
import com.talmevan.railways.network.response.MsgBoardResponse;
import com.talmevan.railways.network.response.MsgChatAddResponse;
import com.talmevan.railways.network.response.MsgChatListResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ChatMsgService {
	/**
	 * Each method takes an already built okhttp RequestBody, which Retrofit sends without
	 * conversion. The caller therefore chooses the serialized content and media type.
	 */
	@POST("/tlxqing/api/getHealthConsultationPage")
	Call<MsgBoardResponse> getMsgBoards(@Body RequestBody msgBoardReqBody);

	@POST("/tlxqing/api/createHealthConsultation")
	Call<MsgBoardAddResponse> addMsgBoard(@Body RequestBody msgBoardAddReqBody);

	@POST("/tlxqing/api/getHealthConsultationMsgList")
	Call<MsgChatListResponse> getMsgChatList(@Body RequestBody msgChatListReqBody);

	@POST("/tlxqing/api/addHealthConsultationMsg")
	Call<MsgChatAddResponse> addOneMsgChat(@Body RequestBody msgChatAddReqBody);
}
