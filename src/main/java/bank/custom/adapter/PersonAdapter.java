/*
 * Shows department members as rows of head image and name, and opens a member's person card when
 * the head image is tapped. getView reuses recycled rows and rebinds the text, image and click
 * listener for each position from the public persons list.
 */
package bank.custom.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bank.data.model.GroupMember;
import bank.tools.ImageOptions;

import cn.velnonia.workgroup.R;
import cn.velnonia.workgroup.RtxPersonCardsActivity;

import java.util.ArrayList;

/**
 * 部门内人员详细场景Adapter
 * 负责展示部门内人员
 */
public final class PersonAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Public and shared with the caller; changes made to it show only after notifyDataSetChanged.
	 */
	public ArrayList<GroupMember> persons;

	public PersonAdapter(Context context, ArrayList<GroupMember> persons) {
		this.context = context;
		this.persons = persons;
	}

	public GroupMember getPerson(int position) {
		return persons.get(position);
	}

	@Override
	public int getCount() {
		return persons.size();
	}

	@Override
	public Object getItem(int position) {
		return getPerson(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.gp_department_item, null);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.head);
		TextView textView = (TextView) convertView.findViewById(R.id.name);
		final GroupMember person = getPerson(position);
		textView.setText(person.getName());
		// The head image is built from both headId and userId and converted to a Bitmap
		// synchronously on each bind.
		Bitmap bitmap = ImageOptions.toBitmap(
                ImageOptions.getHeadImage(context.getResources(), person.getHeadId(), person.getUserId()));
		imageView.setImageBitmap(bitmap);
		// 点击头像打开个人名片
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener is replaced on every bind, so a recycled row opens the member it
				// currently shows, passing the whole member as info beside its id.
				Intent intent = new Intent(context, RtxPersonCardsActivity.class);
				intent.putExtra("userId", person.getUserId());
				intent.putExtra("info", person);
				context.startActivity(intent);
			}

		});

		return convertView;
	}

}
