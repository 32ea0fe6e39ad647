/*
 * Describes a Meet entry that stands for a promotion and carries one PromoType, fixed at
 * construction and never null. What a click on it does comes from that type: getOnClickFragmentId
 * forwards the type's target fragment, and getOnClickBundle passes no arguments.
 */
package com.fenvobex.meet.model;

import android.os.Bundle;

import com.fenvobex.meet.ui.common.fragment.FragmentId;

import java.util.Locale;

public class PromoMeet extends Meet {

    private static final long serialVersionUID = -5412305113262912871L;

    private PromoType mPromoType;

    public enum PromoType {
        /**
         * WEB has no target fragment, so a click on a web promo reports a null fragment id.
         */
        WEB(0, null),
        REFERRAL_PROGRAM(1, FragmentId.TOUR_THE_WORLD);

        private int mTypeId;
        private FragmentId mTargetFragmentId;

        PromoType(int typeId, FragmentId targetFragmentId) {
            mTypeId = typeId;
            mTargetFragmentId = targetFragmentId;
        }

        public int getTypeId() {
            return mTypeId;
        }

        public FragmentId getTargetFragmentId() {
            return mTargetFragmentId;
        }

        /**
         * Linear search over values() by numeric id, e.g. 1 gives REFERRAL_PROGRAM; an unmatched
         * id returns null instead of throwing, so callers must check.
         */
        public static PromoType getTypeById(final int id) {
            for (PromoType promoType : PromoType.values()) {
                if (id == promoType.getTypeId()) {
                    return promoType;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            // Lowercase name with a fixed English locale, e.g. "referral_program", so the text
            // does not change with the device language.
            return this.name().toLowerCase(Locale.ENGLISH);
        }
    }

    public PromoMeet(final PromoType promoType) {
        super();
        if (promoType == null) {
            throw new NullPointerException("A promo type is required, you cannot pass null here!");
        }
        mPromoType = promoType;

    }

    public PromoType getPromoType() {
        return mPromoType;
    }

    @Override
    public Bundle getOnClickBundle() {
        switch (mPromoType) {
            case REFERRAL_PROGRAM:
                break;
            case WEB:
            default:
                break;
        }
        return null;
    }

    @Override
    public FragmentId getOnClickFragmentId() {
        return mPromoType.getTargetFragmentId();
    }

}
