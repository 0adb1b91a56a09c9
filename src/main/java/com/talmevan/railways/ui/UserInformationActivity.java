/*
 * Shows one profile screen in three modes held in infoType: sign-up, viewing, and editing the
 * unit, department and job type. Sign-up and edit load the unit tree and the job list from the
 * server into spinners. Choosing a unit rebuilds the department spinner from that unit's children,
 * and the choices land in the user* fields and profession. The confirm button acts by mode: in
 * view it switches to edit; in edit it posts the change, stores it in shared preferences and
 * returns to view; in sign-up it checks the form and posts the registration. A verification code
 * is made on the device, sent to the server with the phone number and compared with the user's
 * entry before sign-up, while a background thread counts down 60 seconds on the request button.
 */
package com.talmevan.railways.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talmevan.railways.R;
import com.talmevan.railways.constant.Constant;
import com.talmevan.railways.manager.SharedPrefsManager;
import com.talmevan.railways.network.RequestListener;
import com.talmevan.railways.network.RetrofitClient;
import com.talmevan.railways.network.request.BusinessService;
import com.talmevan.railways.network.request.UserInfoService;
import com.talmevan.railways.network.request.model.GetVerificationReqBody;
import com.talmevan.railways.network.request.model.ModifyInformReqBody;
import com.talmevan.railways.network.request.model.SignUpReqBody;
import com.talmevan.railways.network.response.BaseResponse;
import com.talmevan.railways.network.response.BusinessResponse;
import com.talmevan.railways.network.response.PositionResponse;
import com.talmevan.railways.network.response.model.BusinessResponseBody;
import com.talmevan.railways.network.response.model.DepartResponseBody;
import com.talmevan.railways.network.response.model.PositionResponseBody;
import com.talmevan.railways.ui.view.CustomTitleBar;
import com.talmevan.railways.utils.BLog;

import java.security.SecureRandom;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Serves as the click listener for both the confirm button and the get-verification text, and
 * onClick tells the two apart by view id.
 */
public class UserInformationActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "UserInformationActivity";
    private CustomTitleBar titleBar;
    private EditText nameEdit;
    private EditText idcardEdit;
    private TextView businessHint;
    private TextView partHint;
    private TextView professionHint;
    private EditText phoneEdit;
    private EditText verificationEdit;
    private EditText passEdit;
    private RadioButton sexBoy;
    private RadioButton sexGirl;
    private RadioGroup sexGroup;
    private Spinner businessSpin;
    /**
     * Unit bodies kept in the same order as businessList, so the spinner position picked by the
     * user indexes both lists alike.
     */
    private ArrayList<BusinessResponseBody> responseBodyArrayList;
    private ArrayList<String> businessList;
    private ArrayAdapter<String> businessAdapter;
    private ArrayList<PositionResponseBody> posResponseBodyArrayList;
    private ArrayList<String> professionList;
    private ArrayAdapter<String> professionAdapter;
    private Spinner partSpin;
    private Spinner professionSpin;
    /**
     * partList holds department names and partCodeList their codes, as two parallel lists rebuilt
     * on each unit selection so one position gives a matching name and code.
     */
    private ArrayList<String> partList;
    private ArrayList<String> partCodeList;
    private ArrayAdapter<String> partAdapter;
    private EditText usercodeEdit;

    private RelativeLayout nameLayout;
    private RelativeLayout idcardLayout;
    private RelativeLayout businessLayout;
    private RelativeLayout partLayout;
    private RelativeLayout professionLayout;
    private RelativeLayout phoneLayout;
    private RelativeLayout verificationLayout;
    private RelativeLayout passLayout;
    private RelativeLayout usercodeLayout;
    private Button confirm;
    private TextView getVerification;
    /**
     * Seconds left in the countdown: getVerify resets it to 60 and the countdown thread decrements
     * it once per second.
     */
    private int time = 60;
    private int count = 0;
    /**
     * Written on the UI thread and read in the countdown thread's loop, so volatile makes a change
     * on one thread visible to the other.
     */
    private volatile boolean isCountingDown;
    /**
     * -1 stands for no code requested yet, and userSignUp refuses to proceed while it holds that
     * value.
     */
    private int randomVerify;
    private int infoType;//信息的展示页面类型：注册：7，查看：8，修改：9
    private boolean hasChooseBusiness = false;

    /**
     * An empty string means nothing has been chosen, which userSignUp checks before it sends
     * anything.
     */
    private String userMechanismCode = "";
    private String userMechanismName = "";
    private String userDepartmentCode = "";
    private String userDepartmentName = "";
    private String profession = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_information);
        initViews();
        // Runs after initViews because it sets text and visibility on the views found there.
        initEditable(getIntent());
        // Set after setup, so a fresh screen always starts without a code.
        randomVerify = -1;
    }

    private void initViews() {
        titleBar = findViewById(R.id.titleBar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        nameLayout = findViewById(R.id.nameLayout);
        idcardLayout = findViewById(R.id.idcardLayout);
        businessLayout = findViewById(R.id.businessLayout);
        partLayout = findViewById(R.id.partLayout);
        professionLayout = findViewById(R.id.professionLayout);
        phoneLayout = findViewById(R.id.phoneLayout);
        verificationLayout = findViewById(R.id.verificationLayout);
        passLayout = findViewById(R.id.passLayout);
        nameEdit = findViewById(R.id.nameValue);
        idcardEdit = findViewById(R.id.idcardValue);
        businessHint = findViewById(R.id.businessValue);
        partHint = findViewById(R.id.partValue);
        professionHint = findViewById(R.id.professionValue);
        phoneEdit = findViewById(R.id.phoneValue);
        verificationEdit = findViewById(R.id.verificationValue);
        passEdit = findViewById(R.id.passValue);
        usercodeEdit = findViewById(R.id.usercodeValue);
        sexGroup = findViewById(R.id.sex_group);
        sexBoy = findViewById(R.id.sex_boy);
        sexGirl = findViewById(R.id.sex_girl);
        getVerification = findViewById(R.id.get_verification);
        confirm = findViewById(R.id.confirm);
        confirm.setOnClickListener(this);
        getVerification.setOnClickListener(this);
        businessSpin = findViewById(R.id.spinner_business);
        partSpin = findViewById(R.id.spinner_part);
        // The department spinner stays disabled until a unit is picked, because its list comes
        // from the chosen unit.
        partSpin.setEnabled(false);
        professionSpin = findViewById(R.id.spinner_profession);
        professionSpin.setAdapter(professionAdapter);
        professionSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                professionHint.setVisibility(View.GONE);
                // The position indexes professionList, which getBusinessTree filled in the same
                // order as the adapter.
                profession = professionList.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        businessSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d(TAG, "工作单位选择" + i);
                businessHint.setVisibility(View.GONE);
                // hasChooseBusiness is written here and cleared in onNothingSelected; this class
                // never reads it.
                hasChooseBusiness = true;
                partSpin.setEnabled(true);
                partList = new ArrayList<>();
                partCodeList = new ArrayList<>();
                userMechanismCode = responseBodyArrayList.get(i).mechanismCode;
                userMechanismName = responseBodyArrayList.get(i).mechanismName;
                // the department is picked again from this unit's list
                userDepartmentCode = "";
                userDepartmentName = "";
                // Each unit carries its departments as sons; their names feed the spinner and
                // their codes are kept at the same positions.
                for (DepartResponseBody body : responseBodyArrayList.get(i).sons) {
                    partList.add(body.mechanismName);
                    partCodeList.add(body.mechanismCode);
                }
                partAdapter = new ArrayAdapter<>(UserInformationActivity.this, R.layout.item_business_spinner, partList);
                partAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // A new adapter replaces the previous unit's departments; a spinner given a
                // non-empty adapter usually selects its first item, which calls the department
                // listener below.
                partSpin.setAdapter(partAdapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Log.d(TAG, "工作单位选择nothing");
                hasChooseBusiness = false;
            }
        });
        partSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                partHint.setVisibility(View.GONE);
                // Reads both parallel lists at the same position, so code and name always come
                // from one department.
                userDepartmentCode = partCodeList.get(i);
                userDepartmentName = partList.get(i);
                Log.d(TAG, "工作部门选择" + i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Log.d(TAG, "工作部门选择nothing");
            }
        });
    }

    private void initEditable(Intent intent) {
        if (intent != null) {
            // The caller passes the mode under the "infoType" extra; only the sign-up and view
            // values are handled here, and the edit mode is reached from view through the confirm
            // button.
            infoType = intent.getExtras().getInt("infoType");
            if (infoType == Constant.INFO_TYPE_SIGNUP) {
                // Starts the asynchronous unit and job requests; their spinners stay empty until
                // the replies arrive.
                getBusinessTree();
                passLayout.setVisibility(View.VISIBLE);

                titleBar.setTitleText(getResources().getString(R.string.info_title_signup));
                confirm.setText(getResources().getString(R.string.info_button_signup));

                businessSpin.setVisibility(View.VISIBLE);
                partSpin.setVisibility(View.VISIBLE);
                professionSpin.setVisibility(View.VISIBLE);
                partSpin.setEnabled(false);
                businessSpin.setEnabled(true);
                professionSpin.setEnabled(true);
            } else if (infoType == Constant.INFO_TYPE_LOOK) {
                titleBar.setTitleText(getResources().getString(R.string.info_title_look));
                confirm.setText(getResources().getString(R.string.info_button_look));

                verificationLayout.setVisibility(View.GONE);
                passLayout.setVisibility(View.GONE);
                setRadioGroupEnabled(sexGroup, false);
                nameEdit.setEnabled(false);
                idcardEdit.setEnabled(false);
                businessHint.setEnabled(false);
                partHint.setEnabled(false);
                professionHint.setEnabled(false);
                phoneEdit.setEnabled(false);
                businessSpin.setEnabled(false);
                partSpin.setEnabled(false);
                usercodeEdit.setEnabled(false);

                businessSpin.setVisibility(View.GONE);
                partSpin.setVisibility(View.GONE);
                professionSpin.setVisibility(View.GONE);
                businessHint.setVisibility(View.VISIBLE);
                partHint.setVisibility(View.VISIBLE);
                professionHint.setVisibility(View.VISIBLE);

                nameEdit.setText(SharedPrefsManager.getStringPreference(this, "preUserName"));
                String sex = SharedPrefsManager.getStringPreference(this, "preSex");
                // Only these two stored values check a button; any other value leaves both radio
                // buttons unchecked.
                if (sex.equals("男")) {
                    sexGroup.clearCheck();
                    sexGroup.check(sexBoy.getId());
                } else if (sex.equals("女")) {
                    sexGroup.clearCheck();
                    sexGroup.check(sexGirl.getId());
                }
                usercodeEdit.setText(SharedPrefsManager.getStringPreference(this, "preUserCode"));
                // The ID number is not read from preferences; the field shows a fixed mask
                // instead.
                idcardEdit.setText("***");
                businessHint.setText(SharedPrefsManager.getStringPreference(this, "preMechanismName"));
                partHint.setText(SharedPrefsManager.getStringPreference(this, "preDepartmentName"));
                professionHint.setText(SharedPrefsManager.getStringPreference(this, "prePosition"));
                phoneEdit.setText(SharedPrefsManager.getStringPreference(this, "preMobile"));
            }
        }
    }

    /**
     * Disables each child in turn, because setEnabled on a ViewGroup such as RadioGroup does not
     * pass down to its children.
     */
    private void setRadioGroupEnabled(RadioGroup group, boolean enabled) {
        for (int i = 0; i < group.getChildCount(); i++) {
            group.getChildAt(i).setEnabled(enabled);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm:
                // In view mode the button does not submit anything: it loads the spinner data and
                // turns the screen into edit mode, where only unit, department and job can change.
                if (infoType == Constant.INFO_TYPE_LOOK) {
                    getBusinessTree();
                    infoType = Constant.INFO_TYPE_EDIT;
                    titleBar.setTitleText(getResources().getString(R.string.info_title_edit));
                    confirm.setText(getResources().getString(R.string.info_button_edit));

                    verificationLayout.setVisibility(View.GONE);
                    passLayout.setVisibility(View.GONE);
                    setRadioGroupEnabled(sexGroup, false);
                    nameEdit.setEnabled(false);
                    idcardEdit.setEnabled(false);
                    phoneEdit.setEnabled(false);
                    usercodeEdit.setEnabled(false);
                    businessHint.setVisibility(View.GONE);
                    partHint.setVisibility(View.GONE);
                    professionHint.setVisibility(View.GONE);
                    businessSpin.setVisibility(View.VISIBLE);
                    partSpin.setVisibility(View.VISIBLE);
                    professionSpin.setVisibility(View.VISIBLE);
                    partSpin.setEnabled(false);
                    businessSpin.setEnabled(true);
                    professionSpin.setEnabled(true);
                } else if (infoType == Constant.INFO_TYPE_EDIT) {
                    // In edit mode the same button sends the new unit, department and job type.
                    editSomeInform();
                } else if (infoType == Constant.INFO_TYPE_SIGNUP) {
                    userSignUp();
                }
                break;
            case R.id.get_verification:
                getVerify();
                break;

        }
    }

    /**
     * Runs after a successful edit: it restores view mode and disables every input. The spinners,
     * left visible from edit mode, keep showing the values just saved.
     */
    private void changeToLook() {
        infoType = Constant.INFO_TYPE_LOOK;
        titleBar.setTitleText(getResources().getString(R.string.info_title_look));
        confirm.setText(getResources().getString(R.string.info_button_look));

        verificationLayout.setVisibility(View.GONE);
        passLayout.setVisibility(View.GONE);
        setRadioGroupEnabled(sexGroup, false);
        nameEdit.setEnabled(false);
        idcardEdit.setEnabled(false);
        professionHint.setEnabled(false);
        phoneEdit.setEnabled(false);
        usercodeEdit.setEnabled(false);
        businessSpin.setEnabled(false);
        partSpin.setEnabled(false);
        professionSpin.setEnabled(false);
        businessHint.setVisibility(View.GONE);
        partHint.setVisibility(View.GONE);
        professionHint.setVisibility(View.GONE);
    }

    private void editSomeInform() {
        String preToken = SharedPrefsManager.getStringPreference(this, "preToken");
        // The user id defaults to -1 when no id was stored, and that value is sent as it is.
        int preUserId = SharedPrefsManager.getIntegerPreference(this, "preUserId", -1);
        Gson gson = new Gson();
        String json = gson.toJson(new ModifyInformReqBody
                (preToken, preUserId, userMechanismCode, userDepartmentCode, profession));
        BLog.i(TAG, "modifyInformation&");
        RetrofitClient.getInstance().create(UserInfoService.class).modifyInformation
                (RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json))
                .enqueue(new RequestListener<BaseResponse>() {
                    @Override
                    protected void onSuccess(BaseResponse response) {
                        BLog.i(TAG, "modifyInformation&" + new Gson().toJson(response));
                        if (response.code == Constant.REQUEST_CODE_200) {
                            Log.d(TAG, "修改成功");
                            Toast.makeText(UserInformationActivity.this, "修改成功", Toast.LENGTH_LONG).show();

                            // Stores the new values under the same keys that view mode reads, so
                            // reopening the screen shows them.
                            SharedPrefsManager.setStringPreference(UserInformationActivity.this, "preMechanismCode", userMechanismCode);
                            SharedPrefsManager.setStringPreference(UserInformationActivity.this, "preMechanismName", userMechanismName);
                            SharedPrefsManager.setStringPreference(UserInformationActivity.this, "preDepartmentCode", userDepartmentCode);
                            SharedPrefsManager.setStringPreference(UserInformationActivity.this, "preDepartmentName", userDepartmentName);
                            SharedPrefsManager.setStringPreference(UserInformationActivity.this, "prePosition", profession);
                            // Switching back to view mode here means a second press of confirm
                            // enters edit mode again rather than resending.
                            changeToLook();
                        } else {
                            showRequestError(TAG, response);
                            Log.d(TAG, "修改失败" + response.code + response.msg);
                        }
                    }

                    @Override
                    protected void onFailure(String error) {
                        showReqFailure(TAG, "modifyInformation", error);
                    }
                });
    }

    private void getVerify() {
        // a countdown is running: the code just sent still holds
        if (isCountingDown) {
            return;
        }
        // The number is only checked for being non-empty; its format is left to the server.
        String phone = phoneEdit.getText().toString().trim();
        if (phone.equals("")) {
            Toast.makeText(this, "手机号不能为空", Toast.LENGTH_LONG).show();
            return;
        }
        // six-digit code in [100000, 999999]
        randomVerify = 100000 + new SecureRandom().nextInt(900000);
        Log.d(TAG, "验证码呢不显示了");

        Gson gson = new Gson();
        // The phone and the code made above go to the testVerify endpoint; the reply is only
        // logged, or shown through showRequestError.
        String json = gson.toJson(new GetVerificationReqBody(phone, String.valueOf(randomVerify)));
        BLog.i(TAG, "testVerify&");
        RetrofitClient.getInstance().create(UserInfoService.class).testVerify
                (RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json))
                .enqueue(new RequestListener<BaseResponse>() {
                    @Override
                    protected void onSuccess(BaseResponse response) {
                        BLog.i(TAG, "testVerify&" + new Gson().toJson(response));
                        if (response.code == Constant.REQUEST_CODE_200) {
                            Log.d(TAG, "提交验证码成功");
                        } else {
                            showRequestError(TAG, response);
                        }
                    }

                    @Override
                    protected void onFailure(String error) {
                        showReqFailure(TAG, "testVerify", error);
                    }
                });
        // The countdown starts right after the request is queued, without waiting for the reply,
        // so a failed send still locks the button for 60 seconds.
        time = 60;
        isCountingDown = true;
        showTime();
    }

    private void userSignUp() {
        String name = nameEdit.getText().toString().trim();
        if (name.equals("")) {
            Toast.makeText(this, "姓名不能为空", Toast.LENGTH_LONG).show();
            return;
        }
        int chooseSex = sexGroup.getCheckedRadioButtonId();

        // getCheckedRadioButtonId returns -1 when nothing is checked, which matches neither button
        // and stops here.
        if (chooseSex != sexGirl.getId() && chooseSex != sexBoy.getId()) {
            Toast.makeText(this, "请选择性别", Toast.LENGTH_LONG).show();
            return;
        }
        String sex = "";
        if (chooseSex == sexGirl.getId()) {
            sex = "女";
        }
        if (chooseSex == sexBoy.getId()) {
            sex = "男";
        }
        String idCard = idcardEdit.getText().toString().trim();
        if (idCard.equals("")) {
            Toast.makeText(this, "请输入身份证号", Toast.LENGTH_LONG).show();
            return;
        }
        String userCode = usercodeEdit.getText().toString().trim();
        if (userCode.equals("")) {
            Toast.makeText(this, "请输入工号", Toast.LENGTH_LONG).show();
            return;
        }

        if (userMechanismCode.equals("")) {
            Toast.makeText(this, "请选择工作单位", Toast.LENGTH_LONG).show();
            return;
        }
        if (userDepartmentCode.equals("")) {
            Toast.makeText(this, "请选择工作部门", Toast.LENGTH_LONG).show();
            return;
        }
        if (profession.equals("")) {
            Toast.makeText(this, "请选择工种", Toast.LENGTH_LONG).show();
            return;
        }
        String phone = phoneEdit.getText().toString().trim();
        if (phone.equals("")) {
            Toast.makeText(this, "手机号不能为空", Toast.LENGTH_LONG).show();
            return;
        }
        String password = passEdit.getText().toString().trim();
        if (password.equals("")) {
            Toast.makeText(this, "密码不能为空", Toast.LENGTH_LONG).show();
            return;
        }
        // This check comes before reading the input, so a user who never asked for a code gets
        // that message even if the box is filled.
        if (randomVerify == -1) {
            Toast.makeText(this, "请获取验证码", Toast.LENGTH_LONG).show();
            return;
        }
        String verifyInput = verificationEdit.getText().toString().trim();
        if (verifyInput.equals("")) {
            Toast.makeText(this, "验证码输入不能为空", Toast.LENGTH_LONG).show();
            return;
        }
        // The entry is compared with the code kept in randomVerify, and on a mismatch the box is
        // cleared for another try.
        if (randomVerify != Integer.parseInt(verifyInput)) {
            Toast.makeText(this, "验证码错误，请重新输入", Toast.LENGTH_LONG).show();
            verificationEdit.setText("");
            return;
        }

        Gson gson = new Gson();
        String json = gson.toJson(new SignUpReqBody
                (name, userCode, password, idCard, sex, phone, userMechanismCode, userDepartmentCode, profession, verifyInput));
        BLog.i(TAG, "signUp&");
        RetrofitClient.getInstance().create(UserInfoService.class).signUp
                (RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json))
                .enqueue(new RequestListener<BaseResponse>() {
                    @Override
                    protected void onSuccess(BaseResponse response) {
                        BLog.i(TAG, "signUp&" + new Gson().toJson(response));
                        if (response.code == Constant.REQUEST_CODE_200) {
                            Log.d(TAG, "注册成功");
                            Toast.makeText(UserInformationActivity.this, "注册成功", Toast.LENGTH_LONG).show();
                            // The screen closes after a successful registration.
                            finish();
                        } else {
                            showRequestError(TAG, response);
                        }
                    }

                    @Override
                    protected void onFailure(String error) {
                        showReqFailure(TAG, "signUp", error);
                    }
                });
    }

    /**
     * Starts a worker thread that loops while isCountingDown holds. Each pass posts the button
     * text, decrements time and sleeps a second. From 60, the sixtieth pass brings time to 0, and
     * after that pass's sleep the loop resets the button and clears the flag, so the countdown
     * lasts about 60 seconds.
     */
    public void showTime() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isCountingDown) {
                    try {
                        // View changes are posted to the UI thread because the loop runs on a
                        // background thread.
                        getVerification.post(new Runnable() {
                            @Override
                            public void run() {
                                getVerification.setText(time + "s后重新获取");
                                getVerification.setEnabled(false);
                                getVerification.setTextColor(getResources().getColor(R.color.verification_disabled));
                            }
                        });
                        time--;
                        Thread.sleep(1000);
                        // Checked after the sleep, so the last second still shows before the
                        // button re-enables.
                        if (time <= 0) {
                            // count is reset here; this class never reads it.
                            count = 0;
                            isCountingDown = false;
                            getVerification.post(new Runnable() {
                                @Override
                                public void run() {
                                    getVerification.setText("获取验证码");
                                    getVerification.setEnabled(true);
                                    getVerification.setTextColor(getResources().getColor(R.color.main_color));
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Sends two independent requests, unit tree and job list, whose replies may arrive in either
     * order. Each reply replaces only its own lists and adapter.
     */
    private void getBusinessTree() {
        BLog.i(TAG, "getBusinessTree&");
        RetrofitClient.getInstance().create(BusinessService.class).getBusinessTree().enqueue(new RequestListener<BusinessResponse>() {
            @Override
            protected void onSuccess(BusinessResponse response) {
                BLog.i(TAG, "getBusinessTree&" + new Gson().toJson(response));
                if (response.code == Constant.REQUEST_CODE_200) {
                    businessList = new ArrayList<>();
                    responseBodyArrayList = new ArrayList<>();
                    // Names and bodies are appended together, so position i in the spinner matches
                    // responseBodyArrayList.get(i) in the unit listener.
                    for (BusinessResponseBody body : response.data) {
                            businessList.add(body.mechanismName);
                            responseBodyArrayList.add(body);
                    }
                    businessAdapter = new ArrayAdapter<>(UserInformationActivity.this, R.layout.item_business_spinner, businessList);
                    businessAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    businessSpin.setAdapter(businessAdapter);

                } else {
                    showRequestError(TAG, response);
                }
            }

            @Override
            protected void onFailure(String error) {
                showReqFailure(TAG, "getBusinessTree", error);
            }
        });
        RetrofitClient.getInstance().create(BusinessService.class).getPosition().enqueue(new RequestListener<PositionResponse>() {
            @Override
            protected void onSuccess(PositionResponse response) {
                BLog.i(TAG, "getPosition&" + new Gson().toJson(response));
                if (response.code == Constant.REQUEST_CODE_200) {
                    professionList = new ArrayList<>();
                    posResponseBodyArrayList = new ArrayList<>();
                    // Job names fill professionList, which the job listener indexes by spinner
                    // position.
                    for (PositionResponseBody body : response.data) {
                        professionList.add(body.name);
                        posResponseBodyArrayList.add(body);
                    }
                    professionAdapter = new ArrayAdapter<>(UserInformationActivity.this, R.layout.item_business_spinner, professionList);
                    professionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    professionSpin.setAdapter(professionAdapter);

                } else {
                    showRequestError(TAG, response);
                }
            }

            @Override
            protected void onFailure(String error) {
                showReqFailure(TAG, "getPosition", error);
            }
        });
    }

    /**
     * The countdown loop checks the flag at the start of each pass, so the thread ends within
     * about a second after the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        // ends the countdown thread
        isCountingDown = false;
        super.onDestroy();
    }
}
