package unnamed;

import android.view.View;

/** A profile row: action 0 (row tap) makes it the active one, 1 removes it from the list. */
public final class ProfileClickListener implements View.OnClickListener {
    public final MultiViewAdapter adapter;
    public final ProfileItem profile;
    public final int action;

    public ProfileClickListener(MultiViewAdapter adapter, ProfileItem profile, int action) {
        this.adapter = adapter;
        this.profile = profile;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        if (action == 0) {
            // extra holds the active profile id for profile lists.
            adapter.extra = profile.id;
        } else {
            adapter.items.remove(profile);
            if (profile.id.equals(adapter.extra)) {
                adapter.extra = null;
            }
        }
        adapter.notifyDataSetChanged();
    }
}
