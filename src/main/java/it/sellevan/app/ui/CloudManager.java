/*
 * Manages the app's collapsible cloud panel: it shows either a cloud-off button or a cloud-on
 * button depending on whether a user is logged in. It also expands and collapses the panel with a
 * height animation, and it wires the login dialog, logout and search box to a cloud items fragment
 * placed inside the panel. The constructor finds views, installs listeners and then calls setUser
 * with the saved user, so every view must exist before the first cloudOn or cloudOff runs. The two
 * flags isCloudOn and isCloudFragmentOpen are the state that saveInstanceState writes and
 * restoreState replays after a layout pass.
 */
package it.sellevan.app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavik.android.ViewGroupWrapperAnimator;

import it.sellevan.app.CloudItemsFragment;
import it.sellevan.app.LoginFormFragment;
import it.sellevan.app.MainActivity;
import it.sellevan.app.R;
import it.sellevan.app.database.models.User;
import it.sellevan.app.helpers.UserHelper;

public class CloudManager implements LoginFormFragment.LoginFormFragmentListener {

    private MainActivity activity;

    private View cloudOffButton;
    private View cloudOnButton;
    private final View cloudCloseButton;
    private RelativeLayout cloudView;
    private ProgressBar cloudSpaceBar;
    private TextView cloudSpaceText;
    private View cloudonExpand;


    /**
     * Recreated on each showLoginForm call and kept here so the dialog callbacks can dismiss it.
     */
    private LoginFormFragment loginDialog;
    private CloudItemsFragment cloudItemsFragment;
    private User user;
    private UserHelper userHelper;
    /**
     * True while a user is set, switched only by cloudOn and cloudOff.
     */
    private boolean isCloudOn=false;
    /**
     * Set as soon as an expand or collapse starts, not when it ends, so the toggle methods follow
     * the latest request.
     */
    private boolean isCloudFragmentOpen=false;
    /**
     * The running expand animation, kept so hideCloud can cancel it before collapsing.
     */
    private AnimatorSet showCloudAnimSet;

    public CloudManager(MainActivity activity) {
        this.activity = activity;
        userHelper =new UserHelper();

        cloudItemsFragment=new CloudItemsFragment();
        CloudItemsFragment.CloudItemButtonsVisibility cloudItemButtonsVisibility=new CloudItemsFragment.CloudItemButtonsVisibility();
        // The six flags per item status are passed through unchanged to the fragment's visibility
        // settings.
        cloudItemButtonsVisibility.setStatusCloud(false,false,true,false,false,true);
        cloudItemButtonsVisibility.setStatusSynchronized(false,false,false,false,true,true);
        cloudItemButtonsVisibility.setStatusObsolete(false,false,false,false,true,true);
        cloudItemButtonsVisibility.setStatusUpdating(false,false,false,true,false,true);
        cloudItemButtonsVisibility.setStatusPublishing(false,false,false,true,false,false);
        cloudItemsFragment.setCloudItemButtonsVisibility(cloudItemButtonsVisibility);
        cloudItemsFragment.deleteLocalFirst =false;
        FragmentManager fragmentManager=this.activity.getFragmentManager();
        FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
        // The fragment is placed into the panel's placeholder once; later calls only feed it a
        // user, search text or a load request.
        fragmentTransaction.replace(R.id.cloud_clouditems_placeholder,cloudItemsFragment);
        fragmentTransaction.commit();

        cloudOffButton = this.activity.findViewById(R.id.cloudoff_button);
        final CloudManager manager=this;
        cloudOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manager.onCloudOffButtonClick();
            }
        });
        cloudOnButton = this.activity.findViewById(R.id.cloudon_button);
        cloudOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manager.onCloudOnButtonButtonClick();
            }
        });

        cloudCloseButton = this.activity.findViewById(R.id.cloud_back_button);
        cloudCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manager.hideCloud(true);
            }
        });

        cloudView = (RelativeLayout) this.activity.findViewById(R.id.cloud_content);
        // When the layout lacks this view, a detached substitute is used so later animation and
        // text calls still have a non-null target; the same pattern follows for the other optional
        // views.
        if(cloudView==null){
            cloudView=new RelativeLayout(this.activity);
        }
        ViewGroup.LayoutParams cloudViewParams=cloudView.getLayoutParams();
        if(cloudViewParams!=null){
            // The panel starts collapsed at zero height; showCloud grows it from 0.
            cloudViewParams.height=0;
            cloudView.setLayoutParams(cloudViewParams);
        }

        cloudSpaceBar = (ProgressBar) this.activity.findViewById(R.id.cloud_space_progressBar);
        if(cloudSpaceBar==null){
            cloudSpaceBar=new ProgressBar(this.activity);
        }

        cloudSpaceText = (TextView) this.activity.findViewById(R.id.cloud_space_progressText);
        if(cloudSpaceText==null){
            cloudSpaceText=new TextView(this.activity);
        }
        cloudSpaceText.setText("");
        // Starts the bar and text at 0 of 100 until a user's real figures arrive after the panel
        // opens.
        setCloudSpaceUsed(0,100);

        cloudonExpand = this.activity.findViewById(R.id.cloudon_expand);
        if(cloudonExpand==null){
            cloudonExpand=new View(this.activity);
        }

        View logoutButton = this.activity.findViewById(R.id.cloud_logoutButton);
        if(logoutButton==null){
            logoutButton=new View(this.activity);
        }
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manager.onLogoutButtonButtonClick(v);
            }
        });

        // Must run after all views above are assigned, because setUser calls cloudOn or cloudOff,
        // which touch the buttons and the expand icon.
        this.setUser(userHelper.readSavedUser(this.activity));
        this.enableSearchCloudItem();
    }


    /**
     * Open height is the panel parent's height minus the drawer bottom bar, e.g. 1200 - 150 = 1050
     * px; a missing parent or bar counts as 0, and before layout both heights read 0.
     */
    private int getCloudViewOpenLayoutHeight(){
        ViewGroup parent=(ViewGroup)cloudView.getParent();
        int parentHeight=0;
        if(parent!=null){
            parentHeight=parent.getHeight();
        }
        ViewGroup bottomBar=(ViewGroup)activity.findViewById(R.id.left_drawer_bottombar);
        int bottomBarHeight=0;
        if(bottomBar!=null){
            bottomBarHeight=bottomBar.getHeight();
        }
        return parentHeight-bottomBarHeight;
    }
    public void showCloud(boolean animated) {
        int duration;
        if (animated) {
            duration=500;
        } else {
            duration=0;
        }
        int cloudViewOpenLayoutHeight=getCloudViewOpenLayoutHeight();
        final View fDrawerContainer=activity.findViewById(R.id.left_drawer_container);
        ObjectAnimator anim;
        // Animates the layoutHeight property of a wrapper around the panel from 0 to the open
        // height, while the expand icon below turns to -180 degrees over the same duration.
        anim= ObjectAnimator.ofInt(new ViewGroupWrapperAnimator(this.cloudView),"layoutHeight",0,cloudViewOpenLayoutHeight);

        anim.setDuration(duration);
        anim.setInterpolator(new DecelerateInterpolator());
        final CloudManager manager=this;
        anim.addListener(new AnimatorListenerAdapter() {
            // Android calls onAnimationEnd after onAnimationCancel, so this flag lets a cancelled
            // expand skip hiding the drawer container while still refreshing the space figures and
            // starting the item load.
            private boolean cancelled=false;
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                cancelled=true;
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if(fDrawerContainer!=null && !cancelled){
                    fDrawerContainer.setVisibility(View.GONE);
                }
                if(manager.user!=null){
                    manager.setCloudSpaceUsed(manager.user.getCloudSpaceUsed(),manager.user.getCloudSpace());
                }
                manager.cloudItemsFragment.startLoadCloudItems();
            }
        });
        ObjectAnimator anim1= ObjectAnimator.ofFloat(cloudonExpand, "rotation", cloudonExpand.getRotation(), -180);
        anim1.setDuration(duration);
        anim1.setInterpolator(new DecelerateInterpolator());
        AnimatorSet animSet=new AnimatorSet();
        animSet.playTogether(anim,anim1);
        animSet.start();
        // Stored so a hideCloud that starts before the expand finishes can cancel it.
        showCloudAnimSet=animSet;
        isCloudFragmentOpen=true;
    }

    public void hideCloud(boolean animated) {
        int duration;
        if (animated) {
            duration=500;
        } else {
            duration=0;
        }
        // Cancelling the pending expand stops its end listener from hiding the drawer container
        // once this collapse has started.
        if(showCloudAnimSet!=null){
            showCloudAnimSet.cancel();
            showCloudAnimSet=null;
        }
        final View fDrawerContainer=activity.findViewById(R.id.left_drawer_container);
        int finalHeight=0;
        // Collapses from the panel's current height, so a half-open panel shrinks from where it is
        // rather than from the full open height.
        ObjectAnimator anim = ObjectAnimator.ofInt(new ViewGroupWrapperAnimator(this.cloudView),"layoutHeight",cloudView.getHeight(),finalHeight);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(duration);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if(fDrawerContainer!=null){
                    // The drawer container is made visible at the start, so it is already showing
                    // while the panel shrinks.
                    fDrawerContainer.setVisibility(View.VISIBLE);
                }
            }
        });
        ObjectAnimator anim1= ObjectAnimator.ofFloat(cloudonExpand, "rotation", cloudonExpand.getRotation(), 0);
        anim1.setDuration(duration);
        anim1.setInterpolator(new DecelerateInterpolator());
        AnimatorSet animSet=new AnimatorSet();
        animSet.playTogether(anim,anim1);
        animSet.start();
        isCloudFragmentOpen=false;
    }

    public void setCloudSpaceUsed(int cloudSpaceUsed,int cloudSpace){

        // The max is set before the progress animation so the target value is measured against the
        // new total.
        cloudSpaceBar.setMax(cloudSpace);
        ObjectAnimator animator=ObjectAnimator.ofInt(cloudSpaceBar, "progress", cloudSpaceBar.getProgress(), cloudSpaceUsed);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(500);
        animator.start();

        // Float division gives the fraction, e.g. 250000000 of 1000000000 gives 0.25 and then 25
        // percent; with cloudSpace 0, 0/0 gives NaN, which casts to 0.
        float perc=((float)cloudSpaceUsed/ (float) cloudSpace);
        int percInt=(int)(perc*100);
        // Integer division by 1,000,000 truncates, so 1,500,000 becomes 1 MB.
        int cloudSpaceinMB=cloudSpace/1000000;
        cloudSpaceText.setText(String.format(activity.getResources().getString(R.string.htcloud_spazio_occupato_format), percInt, cloudSpaceinMB));
    }


    private void onCloudOffButtonClick() {
        this.showLoginForm();
    }

    /**
     * Toggles the panel from the tracked open flag, with animation in both directions.
     */
    public void onCloudOnButtonButtonClick() {
        if(!isCloudFragmentOpen){
            this.showCloud(true);
        }else{

            this.hideCloud(true);
        }
    }

    public void saveInstanceState(Bundle outState){
        outState.putBoolean("isCloudOn",this.isCloudOn);
        outState.putBoolean("isCloudFragmentOpen",this.isCloudFragmentOpen);
    }

    public void restoreState(Bundle savedState){

        // A missing key counts as false, so an empty bundle ends in cloudOff, which also starts an
        // animated collapse.
        if(savedState.containsKey("isCloudOn")&&savedState.getBoolean("isCloudOn")){
            this.cloudOn();
        }else{
            this.cloudOff();
        }
        if(savedState.containsKey("isCloudFragmentOpen")&&savedState.getBoolean("isCloudFragmentOpen")){

            final View container=activity.findViewById(R.id.left_drawer);
            if(container!=null) {
                final CloudManager manager=this;
                // Waits for the drawer's next layout so the measured heights used by showCloud are
                // nonzero; the listener removes itself so it runs only once, and nothing is
                // scheduled if the drawer view is absent.
                View.OnLayoutChangeListener layoutChangeListener=new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        manager.showCloud(false);
                        container.removeOnLayoutChangeListener(this);
                    }
                };
                container.addOnLayoutChangeListener(layoutChangeListener);
            }
        }else{
            final View container=activity.findViewById(R.id.left_drawer);
            if(container!=null) {
                final CloudManager manager=this;
                View.OnLayoutChangeListener layoutChangeListener=new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Collapses without animation after layout, so the restored panel appears
                        // closed at once.
                        manager.hideCloud(false);
                        container.removeOnLayoutChangeListener(this);
                    }
                };
                container.addOnLayoutChangeListener(layoutChangeListener);
            }
        }
    }

    public void cloudOn(){
        isCloudOn=true;
        // INVISIBLE rather than GONE keeps each button's layout space while the other button is
        // shown.
        cloudOffButton.setVisibility(View.INVISIBLE);
        cloudOnButton.setVisibility(View.VISIBLE);
        cloudonExpand.setVisibility(View.VISIBLE);
        activity.updateCloudIconInDashboard(isCloudOn);
    }

    public void cloudOff(){
        isCloudOn=false;
        cloudOnButton.setVisibility(View.INVISIBLE);
        cloudonExpand.setVisibility(View.INVISIBLE);
        cloudOffButton.setVisibility(View.VISIBLE);
        // Turning the cloud off also collapses the panel, so logging out closes an open panel.
        this.hideCloud(true);
        activity.updateCloudIconInDashboard(isCloudOn);
    }

    public void showLoginForm() {
        FragmentManager fragmentManager=activity.getFragmentManager();
        FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
        loginDialog =new LoginFormFragment();
        loginDialog.registerListener(this);
        // This manager is registered as the listener, so the dialog's close and login-success
        // callbacks arrive at the two methods below.
        loginDialog.show(fragmentTransaction,"login_dialog");
    }

    public void setUser(User user){
        this.user=user;
        // The fragment receives the same user, including null, before the on/off state is
        // switched.
        cloudItemsFragment.setUser(user);
        if(this.user!=null){
            this.cloudOn();
        }else{
            this.cloudOff();
        }
    }

    public void doLogout(){
        userHelper.doLogout(activity);
        // Clearing the user routes through setUser, so it turns the cloud off and collapses the
        // panel.
        this.setUser(null);
    }

    private void onLogoutButtonButtonClick(View v){
        this.doLogout();
    }


    @Override
    public void on_LoginFormFragment_CloseButtonClick(LoginFormFragment fragment) {
        loginDialog.dismiss();
    }

    @Override
    public void on_LoginFormFragment_LoginSuccess(User user) {
        loginDialog.dismiss();
        // The user returned by saveUser, not the one passed in, becomes the current user, and then
        // the panel opens if it is closed.
        this.setUser(userHelper.saveUser(activity, user));
        this.showCloudFragment();
    }

    private void enableSearchCloudItem(){
        final ImageView deleteSearch=(ImageView)activity.findViewById(R.id.fragment_cloud_delete_search_button);

        final EditText inputSearch=(EditText)activity.findViewById(R.id.fragment_cloud_search);
        final CloudManager manager=this;
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button shows only while the box holds text.
                if(s.length()>0){
                    deleteSearch.setVisibility(View.VISIBLE);
                }else{
                    deleteSearch.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit, including clearing, sends the full current text to the fragment's
                // search.
                manager.cloudItemsFragment.searchCloudItem(s.toString());
            }
        });



        deleteSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the watcher above, which hides this button and searches
                // with an empty string.
                inputSearch.setText("");
            }
        });
    }

    public boolean isCloudOn(){
        return this.isCloudOn;
    }

    /**
     * Opens the panel only if it isn't already open, so calling it again doesn't restart the
     * expand animation.
     */
    public void showCloudFragment(){
        if(!isCloudFragmentOpen){
            this.showCloud(true);
        }
    }

    public void hideCloudFragment(){
        if(isCloudFragmentOpen){
            this.hideCloud(true);
        }
    }
}
