/*
 * Holds a LiveData string set to a fixed message when constructed and never changed afterwards.
 */
package com.sytaria.ui.faq;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class FaqViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public FaqViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is faq fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
