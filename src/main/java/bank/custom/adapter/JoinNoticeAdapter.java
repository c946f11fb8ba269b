/*
 * Renders a list of system notices (group invitations, join requests, friend requests and their
 * outcomes) and lets the user act on them. getView reads each JoinNotice's joinType to pick the
 * avatar style, the title text and the state of an action label. That label starts as an enabled
 * 同意 (agree) button and is then kept, turned into a grey disabled status such as 已同意 or 已拒绝, or
 * hidden. Clicking the label on IN, J or AF notices shows progressDialog and starts a join or
 * friend-agree task; clicking the row opens a person card or the request-detail screen. The caller
 * owns the notice list and must assign progressDialog before any agree click. It also supplies
 * currentGroup, whose user id keys the group lookups and is the joiner for IN, and whose name and
 * head id go into the friend-agree payload.
 */
package bank.custom.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bank.app.AppContext;
import bank.userdb.ChatManager;
import bank.userdb.SqliteUserStore;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.data.model.JoinNotice;
import bank.net.AgreeFriendTask;
import bank.net.GroupJoinTask;
import bank.custom.ui.TimeoutProgressDialog;
import bank.tools.ImageOptions;

import cn.velnonia.workgroup.Gp_AgreeApplysActivity;
import cn.velnonia.workgroup.R;
import cn.velnonia.workgroup.RtxPersonCardsActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 系统消息Adapter
 * 负责显示加群、加好友等通知
 */
public final class JoinNoticeAdapter extends BaseAdapter {

    protected LayoutInflater inflater;
    /**
     * The caller's own list, not a copy, so replaceItems and getCount work on the same object that
     * was passed to the constructor.
     */
    protected List<JoinNotice> items;
    protected Resources resources;
    protected Activity activity;
    protected GroupMember currentGroup;
    protected ChatManager dataManager;
    protected GroupJoinTask joinTask;
    public TimeoutProgressDialog progressDialog;

    public JoinNoticeAdapter(Activity activity, Context context, List<JoinNotice> models, GroupMember currentGroup) {
        inflater = LayoutInflater.from(context);
        this.items = models;
        this.resources = context.getResources();
        this.activity = activity;
        dataManager = ChatManager.getInstance();
        this.currentGroup = currentGroup;
    }

    /**
     * Copies models into the shared items list after clearing it; models must be a different list
     * from items, or clearing empties both and nothing is copied. It does not call
     * notifyDataSetChanged, so the caller must do so for the list to redraw.
     */
    public final void replaceItems(List<JoinNotice> models) {
        this.items.clear();
        for (int i = 0; i < models.size(); i++) {
            this.items.add(models.get(i));
        }
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @SuppressLint({"ResourceAsColor", "WrongViewCast"})
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        View itemView = inflater.inflate(R.layout.gp_system_message_item, null);
        TextView tvItemName = (TextView) itemView.findViewById(android.R.id.text1);
        TextView tvName = (TextView) itemView.findViewById(android.R.id.text2);
        TextView tvContent = (TextView) itemView.findViewById(R.id.gp_nodisturbe_unreadmsg);
        ImageView ivItemview = (ImageView) itemView.findViewById(R.id.icon);
        RelativeLayout relativeLayout = (RelativeLayout) itemView.findViewById(R.id.relativeItem);
        TextView tvAgree = (TextView) itemView.findViewById(R.id.lastMsgTime);
        // Positions come from the ListView and index items directly, so position is in
        // 0..getCount()-1.
        final JoinNotice joinNotic = (JoinNotice) getItem(position);

        // Default state of the action label: a white 同意 button. Each branch below keeps it,
        // restyles it as a disabled grey status, or hides it; a joinType matching no branch keeps
        // this default.
        tvAgree.setBackgroundResource(R.drawable.gp_sys_textview_backgroud);
        tvAgree.setVisibility(View.VISIBLE);
        tvAgree.setText("同意");
        tvAgree.setTextColor(resources.getColor(R.color.gp_white));

        // INVISIBLE rather than GONE keeps the label's space in the layout while hiding it.
        if ("del".equals(joinNotic.joinType)) {
            ImageLoader.getInstance().displayImage(joinNotic.headUrl, ivItemview, ImageOptions.groupHeadOptions, null);
            tvName.setText(joinNotic.content);
            tvAgree.setVisibility(View.INVISIBLE);

        } else if ("IN".equals(joinNotic.joinType)) {//邀请您加入群通知消息
            // IN, J and AF are the only types whose label stays enabled and which the click
            // listener below acts on.
            ImageLoader.getInstance().displayImage(joinNotic.headUrl, ivItemview, ImageOptions.groupHeadOptions, null);
            tvName.setText("邀请您加群");
            tvContent.setText("邀请人：" + joinNotic.userName);
            tvAgree.setVisibility(View.VISIBLE);
            tvAgree.setEnabled(true);
        } else if ("N".equals(joinNotic.joinType)) {//群已添加
            ImageLoader.getInstance().displayImage(joinNotic.headUrl, ivItemview, ImageOptions.groupHeadOptions, null);
            tvName.setText("邀请您加群");
            tvContent.setText("邀请人：" + joinNotic.userName);

            // N, IJ, RJ, SF, FFF, IRR and HF share this pattern: transparent background, grey text
            // and setEnabled(false), so the label reads as a finished status instead of a button.
            tvAgree.setBackgroundResource(R.color.gp_transparent);
            tvAgree.setVisibility(View.VISIBLE);
            tvAgree.setText("已添加");
            tvAgree.setTextColor(resources.getColor(R.color.gp_buttongrey));
            tvAgree.setEnabled(false);

        } else if ("IR".equals(joinNotic.joinType)) {//被拒绝加入群通知消息
            // Rows centred on a person (IR, J, IJ, RJ and the friend types) load the avatar with
            // userHeadOptions; group-centred rows use groupHeadOptions.
            ImageLoader.getInstance().displayImage(joinNotic.headUrl, ivItemview, ImageOptions.userHeadOptions, null);
            tvName.setText("拒绝加入：" + joinNotic.userName);
            tvContent.setText(joinNotic.content);
            tvAgree.setVisibility(View.INVISIBLE);
        } else if ("R".equals(joinNotic.joinType)) {//被拒绝加入群申请通知
            ImageLoader.getInstance().displayImage(joinNotic.headUrl, ivItemview, ImageOptions.groupHeadOptions, null);
            tvName.setText("拒绝您加入");
            tvAgree.setVisibility(View.INVISIBLE);

        } else if ("J".equals(joinNotic.joinType)) {//申请加入群的通知
            ImageLoader.getInstance().displayImage(joinNotic.headUrl, ivItemview, ImageOptions.userHeadOptions, null);

            // The group name is looked up locally by the current user's id and the notice's
            // groupId; when no record exists the title ends at the colon, e.g. 申请加入： with nothing
            // after it.
            GroupInfo groupInfo = dataManager.getGroupInfo(
                    currentGroup.getUserId(),
                    joinNotic.groupId);
            if (groupInfo == null) {
                tvName.setText("申请加入：");
            } else {
                tvName.setText("申请加入：" + groupInfo.getName());
            }
            // A null reason shows 申请理由：空 ("reason: empty") here, while IJ and RJ below leave the
            // text after the colon blank.
            if (joinNotic.content == null) {
                tvContent.setText("申请理由：空");
            } else {
                tvContent.setText("申请理由：" + joinNotic.content);
            }
            tvAgree.setVisibility(View.VISIBLE);
            tvAgree.setEnabled(true);
        } else if ("IJ".equals(joinNotic.joinType)) {//加入群申请已同意
            ImageLoader.getInstance().displayImage(joinNotic.headUrl, ivItemview, ImageOptions.userHeadOptions, null);
            //根据组信息获取组昵称
            GroupInfo grouperInfo = dataManager.getGroupInfo(
                    currentGroup.getUserId(), joinNotic.groupId);
            // Unlike J, this also falls back when the group record exists but its name is null, so
            // the title never shows "null".
            if (null != grouperInfo && null != grouperInfo.getName()) {
                tvName.setText("申请加入：" + grouperInfo.getName());
            } else {
                tvName.setText("申请加入");
            }
            if (joinNotic.content == null) {
                tvContent.setText("申请理由：");
            } else {
                tvContent.setText("申请理由：" + joinNotic.content);
            }
            tvAgree.setVisibility(View.VISIBLE);
            tvAgree.setBackgroundResource(R.color.gp_transparent);
            tvAgree.setText("已同意");
            tvAgree.setTextColor(resources.getColor(R.color.gp_buttongrey));
            tvAgree.setEnabled(false);
        } else if ("RJ".equals(joinNotic.joinType)) {//加入群申请已拒绝
            ImageLoader.getInstance().displayImage(joinNotic.headUrl, ivItemview, ImageOptions.userHeadOptions, null);
            // Skips the lookup entirely when groupId is null and uses the nameless title.
            GroupInfo rejectedGroup = null == joinNotic.groupId ? null : dataManager.getGroupInfo(
                    currentGroup.getUserId(),
                    joinNotic.groupId);
            if (null != rejectedGroup) {
                tvName.setText("申请加入：" + rejectedGroup.getName());
            } else {
                tvName.setText("申请加入：");
            }
            if (joinNotic.content == null) {
                tvContent.setText("申请理由：");
            } else {
                tvContent.setText("申请理由：" + joinNotic.content);
            }
            tvAgree.setVisibility(View.VISIBLE);
            tvAgree.setBackgroundResource(R.color.gp_transparent);
            tvAgree.setText("已拒绝");
            tvAgree.setTextColor(resources.getColor(R.color.gp_buttongrey));
            tvAgree.setEnabled(false);
        } else if ("AF".equals(joinNotic.joinType)) {//申请加好友
            ImageLoader.getInstance().displayImage(joinNotic.headUrl, ivItemview, ImageOptions.userHeadOptions, null);
            tvName.setText("申请加您为好友");
            tvContent.setText(joinNotic.content);
            tvAgree.setVisibility(View.VISIBLE);
            tvAgree.setEnabled(true);
        } else if ("SF".equals(joinNotic.joinType)) {//好友申请已同意
            ImageLoader.getInstance().displayImage(joinNotic.headUrl, ivItemview, ImageOptions.userHeadOptions, null);
            tvName.setText("申请加您为好友");
            tvContent.setText(joinNotic.content);
            tvAgree.setVisibility(View.VISIBLE);
            tvAgree.setBackgroundResource(R.color.gp_transparent);
            tvAgree.setText("已同意");
            tvAgree.setTextColor(resources.getColor(R.color.gp_buttongrey));
            tvAgree.setEnabled(false);
        } else if ("SSF".equals(joinNotic.joinType)) {//申请加好友的反馈同意
            ImageLoader.getInstance().displayImage(joinNotic.headUrl, ivItemview, ImageOptions.userHeadOptions, null);
            tvName.setText("同意加您为好友");
            tvContent.setText(joinNotic.content);
            tvAgree.setVisibility(View.INVISIBLE);
        } else if ("FF".equals(joinNotic.joinType)) {//申请加好友的反馈拒绝
            ImageLoader.getInstance().displayImage(joinNotic.headUrl, ivItemview, ImageOptions.userHeadOptions, null);
            tvName.setText("拒绝加您为好友");
            tvContent.setText(joinNotic.content);
            tvAgree.setVisibility(View.INVISIBLE);
        } else if ("FFF".equals(joinNotic.joinType)) {//拒绝加好友
            ImageLoader.getInstance().displayImage(joinNotic.headUrl, ivItemview, ImageOptions.userHeadOptions, null);
            tvName.setText("申请加您为好友");
            tvContent.setText(joinNotic.content);
            tvAgree.setVisibility(View.VISIBLE);
            tvAgree.setBackgroundResource(R.color.gp_transparent);
            tvAgree.setText("已拒绝");
            tvAgree.setTextColor(resources.getColor(R.color.gp_buttongrey));
            tvAgree.setEnabled(false);
        } else if ("IRR".equals(joinNotic.joinType)) {//您已拒绝加群
            ImageLoader.getInstance().displayImage(joinNotic.headUrl, ivItemview, ImageOptions.groupHeadOptions, null);
            tvName.setText("您已拒绝加群");
            tvAgree.setBackgroundResource(R.color.gp_transparent);
            tvAgree.setVisibility(View.VISIBLE);
            tvAgree.setText("已拒绝");
            tvAgree.setTextColor(resources.getColor(R.color.gp_buttongrey));
            tvAgree.setEnabled(false);
        } else if ("HF".equals(joinNotic.joinType)) {//邀请已失效
            ImageLoader.getInstance().displayImage(joinNotic.headUrl, ivItemview, ImageOptions.groupHeadOptions, null);
            tvName.setText("该邀请已失效");
            tvAgree.setBackgroundResource(R.color.gp_transparent);
            tvAgree.setVisibility(View.VISIBLE);
            tvAgree.setText("已失效");
            tvAgree.setTextColor(resources.getColor(R.color.gp_buttongrey));
            tvAgree.setEnabled(false);
        } else if ("newDel".equals(joinNotic.joinType)) {

            // equals is called on sourceType, so newDel notices must carry a non-null sourceType;
            // for other sources no avatar is loaded and the layout's default image stays.
            if (joinNotic.sourceType.equals("user")) {
                ImageLoader.getInstance().displayImage(joinNotic.headUrl,
                        ivItemview, ImageOptions.userHeadOptions, null);
            }

            tvName.setText(joinNotic.content);
            tvAgree.setVisibility(View.INVISIBLE);
        }

        // The listener is attached to every row, but only IN, J and AF start work; for other types
        // a click changes nothing beyond AppContext.GroupId.
        tvAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set on every click, before branching, so AppContext.GroupId holds the notice of
                // the most recent agree click, including types that start no task.
                AppContext.GroupId = joinNotic.groupId;
                if ("AF".equals(joinNotic.joinType)) {//同意好友申请
                    // The reply (316) adds the applicant to the contacts only while agreeFlag is
                    // set, and a refusal on the request's own screen clears it.
                    Gp_AgreeApplysActivity.agreeFlag = true;
                    // Tab-separated payload: S, the current record's name, then its head id; a
                    // name Li with head id 7 gives "S\tLi\t7".
                    String pa = "S\t";
                    pa += currentGroup.getName()
                            + "\t" + currentGroup.getHeadId();
                    // For friend notices the groupId field is what identifies the other user; the
                    // SSF row click below likewise passes it as userId.
                    AgreeFriendTask aft = new AgreeFriendTask(joinNotic.groupId, pa);
                    // progressDialog is assigned from outside and shown before the task starts, so
                    // it must be set before the first agree click.
                    progressDialog.show();
                    aft.execute();

                } else if ("J".equals(joinNotic.joinType)) {//同意加入群
                    // J passes the applicant's id, while IN below passes the current user's own
                    // id, so one GroupJoinTask type serves both approving someone else and
                    // accepting an invitation; joinTask keeps only the latest task.
                    joinTask = new GroupJoinTask(joinNotic.groupId, joinNotic.applicantId);
                    progressDialog.show();
                    joinTask.execute();
                } else if ("IN".equals(joinNotic.joinType)) {//邀请您加入群消息同意
                    // Only the IN path writes sysmsgtype, so the stored preference tells an
                    // accepted invitation apart from a J approval.
                    AppContext.preferences.put("sysmsgtype", "IN");
                    joinTask = new GroupJoinTask(joinNotic.groupId, currentGroup.getUserId());
                    progressDialog.show();
                    joinTask.execute();
                }

            }
        });

        // The notice's name is set after the branches for every type, so no branch needs to fill
        // tvItemName.
        tvItemName.setText(joinNotic.name);

        // Row clicks fall into three outcomes: FF, del and unlisted types (IR, R, HF, newDel) do
        // nothing, SSF opens a person card, and the listed request types open the detail screen.
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if ("FF".equals(joinNotic.joinType)) {//申请加好友的反馈拒绝
                }else if("del".equals(joinNotic.joinType)){
                } else if ("SSF".equals(joinNotic.joinType)) {//申请加好友的反馈同意
                    // The person card opens only when the local store already has details for that
                    // user under the current user; otherwise the click is ignored.
                    if (SqliteUserStore.getInstance(activity).getUserDetail(
                            AppContext.CurrentUser.getUserId(),
                            joinNotic.groupId) != null) {
                        Intent intent = new Intent(activity, RtxPersonCardsActivity.class);
                        intent.putExtra("userId", joinNotic.groupId);
                        activity.startActivity(intent);
                    }
                } else if ("SF".equals(joinNotic.joinType) || "FFF".equals(joinNotic.joinType) || "N".equals(joinNotic.joinType) || "IRR".equals(joinNotic.joinType) || "IJ".equals(joinNotic.joinType) || "RJ".equals(joinNotic.joinType) || "AF".equals(joinNotic.joinType) || "IN".equals(joinNotic.joinType) || "J".equals(joinNotic.joinType)) {

                    // 打开申请详情界面
                    Intent intent = new Intent(activity, Gp_AgreeApplysActivity.class);
                    // The whole JoinNotice travels as an intent extra, so the detail screen
                    // receives its own copy of the notice, not this adapter's instance.
                    intent.putExtra("joinNotic", joinNotic);
                    activity.startActivity(intent);

                }

            }
        });
        tvContent.setVisibility(View.GONE);
        return itemView;
    }
}
