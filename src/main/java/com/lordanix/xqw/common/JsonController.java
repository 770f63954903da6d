/*
 * Turns JSON response strings into entity objects with Gson, using one method per response type
 * that all follow the same pattern. getInstance lazily creates one shared instance, and each call
 * builds its own Gson. Null or empty input returns null without parsing. Otherwise the result is
 * whatever Gson.fromJson produces, and malformed JSON reaches the caller as Gson's exception.
 */
package com.lordanix.xqw.common;

import com.lordanix.entity.CreateQuestionResponse;
import com.lordanix.entity.CreateQuestionnaireResponse;
import com.lordanix.entity.JuzhenEntity;
import com.lordanix.entity.MyQuestionnaireResponse;
import com.lordanix.entity.QuestionInfo;
import com.lordanix.entity.QuestionsRadioResponse;
import com.lordanix.entity.ReleaseQuestionnaireResponse;
import com.google.gson.Gson;

/**
 * Gson解析
 */
public class JsonController {
	/**
	 * Fully qualified class name, available as a log tag.
	 */
	public static final String TAG = JsonController.class.getName();
	private String tag = "JsonController";
	private static JsonController uniqueInstance = null;

	private JsonController() {
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static JsonController getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new JsonController();
		}
		return uniqueInstance;
	}

	/**
	 * 创建问卷
	 */
	public CreateQuestionnaireResponse getCreateQuestionnaireResponse(
			String jsonStr) {
		CreateQuestionnaireResponse response = null;
		// Null or "" skips parsing and yields null, so callers must null-check the result.
		if (jsonStr != null && jsonStr.length() > 0) {
			response = new CreateQuestionnaireResponse();
			Gson gson = new Gson();
			response = gson
					.fromJson(jsonStr, CreateQuestionnaireResponse.class);
		}
		return response;
	}

	/**
	 * 个人问卷
	 */
	public MyQuestionnaireResponse getMyQuestionnaireResponse(String jsonStr) {
		MyQuestionnaireResponse response = null;
		if (jsonStr != null && jsonStr.length() > 0) {
			response = new MyQuestionnaireResponse();
			Gson gson = new Gson();
			response = gson.fromJson(jsonStr,
					MyQuestionnaireResponse.class);
		}
		return response;
	}

	/**
	 * 创建问题
	 */
	public CreateQuestionResponse getCreateQuestionResponse(String jsonStr) {
		CreateQuestionResponse response = null;
		if (jsonStr != null && jsonStr.length() > 0) {
			response = new CreateQuestionResponse();
			Gson gson = new Gson();
			response = gson.fromJson(jsonStr,
					CreateQuestionResponse.class);
		}
		return response;

	}

	public QuestionsRadioResponse getQuestionsRadioResponse(String jsonStr) {
		QuestionsRadioResponse response = null;
		if (jsonStr != null && jsonStr.length() > 0) {
			response = new QuestionsRadioResponse();
			Gson gson = new Gson();
			response = gson.fromJson(jsonStr,
					QuestionsRadioResponse.class);
		}
		return response;
	}

	/**
	 * Parses a single question rather than a response wrapper, with the same null/empty rule as
	 * the other methods.
	 */
	public QuestionInfo getQuestionInfo(String jsonStr) {
		QuestionInfo info = null;
		if (jsonStr != null && jsonStr.length() > 0) {
			info = new QuestionInfo();
			Gson gson = new Gson();
			info = gson.fromJson(jsonStr, QuestionInfo.class);
		}
		return info;
	}

	public JuzhenEntity getJuzhenEntity(String jsonStr) {
		JuzhenEntity entity = null;
		if (jsonStr != null && jsonStr.length() > 0) {
			entity = new JuzhenEntity();
			Gson gson = new Gson();
			entity = gson.fromJson(jsonStr, JuzhenEntity.class);
		}
		return entity;
	}

	public ReleaseQuestionnaireResponse getReleaseQuestionnaireResponse(
			String jsonStr) {
		ReleaseQuestionnaireResponse response = null;
		if (jsonStr != null && jsonStr.length() > 0) {
			response = new ReleaseQuestionnaireResponse();
			Gson gson = new Gson();
			response = gson.fromJson(jsonStr,
					ReleaseQuestionnaireResponse.class);
		}
		return response;
	}
}
