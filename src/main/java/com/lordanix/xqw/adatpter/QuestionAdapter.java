/*
 * Lists a questionnaire's questions, one row each showing "number、title" and a question-type
 * label. A row whose number is "-1" is a placeholder row and shows only its title. setDatas keeps
 * the caller's list itself, and the adapter starts with an empty list, so it can be attached
 * before any data arrives.
 */
package com.lordanix.xqw.adatpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lordanix.entity.QuestionEntityResponse;
import com.lordanix.xqw.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 问卷的题目列表：每行是 "题号、题干" 和题型。
 * 题号为 "-1" 的是 "目前无题目" 的提示行，只显示题干。
 */
public class QuestionAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Starts empty, so getCount returns 0 before setDatas is called; setDatas must not be given
	 * null, because getCount calls size on this list.
	 */
	private List<QuestionEntityResponse> datas = new ArrayList<QuestionEntityResponse>();

	public QuestionAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/** 用调用者的列表显示，之后调用 notifyDataSetChanged */
	public void setDatas(List<QuestionEntityResponse> datas) {
		this.datas = datas;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.addquestionnaire_item,
					parent, false);
			holder = new ViewHolder();
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		QuestionEntityResponse question = datas.get(position);
		// Putting the literal first avoids a NullPointerException when the number is missing; a
		// null number then takes the else branch and shows as "null、title".
		if ("-1".equals(question.getQuestionNo())) {
			holder.tv_name.setText(question.getTitle());
		} else {
			holder.tv_name.setText(question.getQuestionNo() + "、"
					+ question.getTitle());
		}
		holder.tv_type.setText(typeName(question.getQuestionType()));
		return convertView;
	}

	/** 题型的名称，提示行和未知题型为空 */
	private String typeName(String questionType) {
		if ("1".equals(questionType)) {
			return "单选题";
		} else if ("2".equals(questionType)) {
			return "多选题";
		} else if ("3".equals(questionType)) {
			return "填空题";
		} else if ("4".equals(questionType)) {
			return "问答题";
		} else if ("6".equals(questionType)) {
			return "矩阵题";
		} else if ("7".equals(questionType) || "8".equals(questionType)) {
			return "排序题";
		}
		return "";
	}

	class ViewHolder {
		TextView tv_name;
		TextView tv_type;
	}
}
