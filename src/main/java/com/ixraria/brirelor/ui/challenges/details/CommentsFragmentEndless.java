/*
 * Shows a challenge's comments as a paged list and lets the user post a new one from the same
 * screen. The first page is loaded with no cursor, and each later page passes the id of the last
 * comment loaded as the "after" value. Posting sends a SaveChallengeCommentRequest, and on success
 * reloads the list and clears the text field.
 */
package com.ixraria.brirelor.ui.challenges.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixraria.brirelor.logic.RequestAndListen;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.challenges.GetChallengeCommentsRequest;
import com.ixraria.brirelor.logic.request.challenges.SaveChallengeCommentRequest;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.brirelor.ui.util.ForwardListListener;
import com.ixraria.brirelor.ui.util.Holder;
import com.ixraria.brirelor.ui.util.RefreshingEndlessListBrireLorFragment;
import com.ixraria.brirelor.ui.util.Utilities;
import com.octo.android.robospice.request.listener.RequestListener;
import com.brirelor.R;

import java.util.List;

public class CommentsFragmentEndless extends RefreshingEndlessListBrireLorFragment {

    @Override
    protected void onItemClicked(Model user) {
    }

    @Override
    protected int getBannerDistance() {
        return 5;
    }

    public CommentsFragmentEndless() {
    }

    private String getChallengeId() {
        // The challenge id comes from the "id" extra of the hosting activity's intent.
        return getActivity().getIntent().getStringExtra("id");
    }

    @Override
    protected int getEmptyText() {
        return R.string.No_comments;
    }

    @Override
    protected boolean getSupportsLoadMore() {
        return true;
    }

    @Override
    protected ArrayAdapter<Model> createAdapter(final LayoutInflater inflater) {
        return new ArrayAdapter<Model>(getActivity(), R.layout.notation_details_comment_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Holder reuses convertView when one is given and looks up the four child views
                // that each row fills.
                Holder holder = Utilities.hold(convertView, R.layout.notation_details_comment_item, parent, inflater, R.id.username, R.id.userImage, R.id.textComment, R.id.timeAgo);
                Model commentAndUser = getItem(position);
                Model user = commentAndUser.getModel("user");
                Utilities.instance().niceLoad(getActivity(), user.getString("image")).into(holder.getImage(R.id.userImage));
                holder.getText(R.id.username).setText(user.getString("username"));
                holder.getText(R.id.textComment).setText(commentAndUser.getString("comment"));
                Utilities.timeAgo(getActivity(), holder.getText(R.id.timeAgo), commentAndUser.getString("date"));

                return holder.root;
            }

            @Override
            public boolean isEnabled(int i) {
                // Disabled rows make the comments read-only in the list.
                return false;
            }
        };
    }

    @Override
    protected RequestAndListen createLoadable(RequestListener<List<Model>> listListener) {
        // The first load is loadMore with no last item, so the request carries a null "after".
        return loadMore(listListener, null);
    }

    @Override
    protected RequestAndListen loadMore(RequestListener<List<Model>> listListener, Model last) {
        String challengeId = getChallengeId();
        // For example, if the last loaded comment has id "c42", the next request asks for comments
        // after "c42".
        String after = last != null ? last.getString("id") : null;
        return new RequestAndListen(new GetChallengeCommentsRequest(challengeId, after), new ForwardListListener(listListener) {
            @Override
            protected List<Model> getList(Model result) {
                return result.getModelList("comments");
            }
        });
    }


    @Override
    protected int getContentResource() {
        return R.layout.challenge_comments_fragment;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the list from the layout given by getContentResource, which also
        // holds the comment field and send button looked up below.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        View commentButton = view.findViewById(R.id.sendCommentButton);
        final TextView comment = (TextView) view.findViewById(R.id.comment);
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent when toastOffline returns true.
                if (!Utilities.toastOffline(getActivity(), R.string.No_network_available)) {
                    getBrireLorManager().execute(new SaveChallengeCommentRequest(getChallengeId(), comment.getText().toString()), new ToastingModelListener(getActivity()) {
                        @Override
                        public void onSuccess(Model result) {

                            // The list is reloaded and the field cleared only on success, so a
                            // failed post keeps the typed text.
                            RequestAndListen requestAndListen = refreshable();
                            getBrireLorManager().refresh(requestAndListen);
                            comment.setText("");
                        }
                    }.progress(R.string.Posting_comment));
                }
            }
        });

        return view;
    }
}
