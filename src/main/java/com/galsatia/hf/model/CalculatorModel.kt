/*
 * Holds one calculation result as display strings, built either from a JSON object or from a
 * Parcel. The JSON constructor copies the top-level strings and takes number and company from the
 * nested "pureIncome" object. The Parcel constructor and writeToParcel carry the same nine strings
 * in one fixed order, so the two must be changed together.
 */
package com.galsatia.hf.model

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField
import org.json.JSONObject

class CalculatorModel : Parcelable {
    var produceBtc = ""
    var produceCny = ""
    var electricityFeesBTC = ""
    var electricityFeesCny = ""
    var profitBTC = ""
    var profitCny = ""
    /**
     * The JSON constructor never sets this, so it stays empty unless it comes from a Parcel or a
     * caller assigns it.
     */
    var singleProfitBtc = ""
    var number = ""
    var company = ""
    /**
     * Used only while building from JSON. It is not written to the Parcel, so a copy rebuilt from
     * a Parcel has it null.
     */
    private var singleProfitJson: JSONObject? = null

    /**
     * Reads in exactly the order writeToParcel writes. Reordering either side shifts every value
     * into the wrong field.
     */
    protected constructor(`in`: Parcel) {
        produceBtc = `in`.readString()
        produceCny = `in`.readString()
        electricityFeesBTC = `in`.readString()
        electricityFeesCny = `in`.readString()
        profitBTC = `in`.readString()
        profitCny = `in`.readString()
        singleProfitBtc = `in`.readString()
        number = `in`.readString()
        company = `in`.readString()
    }

    constructor(jsonObject: JSONObject) {
        // optJSONObject gives null when "pureIncome" is missing or not an object, and then number
        // and company keep their empty defaults. optString returns an empty string for any missing
        // key.
        singleProfitJson = jsonObject.optJSONObject("pureIncome")
        produceBtc = jsonObject.optString("produceBtc")
        produceCny = jsonObject.optString("produceCny")
        electricityFeesBTC = jsonObject.optString("electricityFeesBTC")
        electricityFeesCny = jsonObject.optString("electricityFeesCny")
        profitBTC = jsonObject.optString("profitBTC")
        profitCny = jsonObject.optString("profitCny")
        if (singleProfitJson != null) {
            number = singleProfitJson!!.optString("number")
            company = singleProfitJson!!.optString("company")
        }
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(produceBtc)
        dest.writeString(produceCny)
        dest.writeString(electricityFeesBTC)
        dest.writeString(electricityFeesCny)
        dest.writeString(profitBTC)
        dest.writeString(profitCny)
        dest.writeString(singleProfitBtc)
        dest.writeString(number)
        dest.writeString(company)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<CalculatorModel> = object : Parcelable.Creator<CalculatorModel> {
            override fun createFromParcel(parcel: Parcel): CalculatorModel {
                return CalculatorModel(parcel)
            }

            override fun newArray(size: Int): Array<CalculatorModel?> {
                return arrayOfNulls(size)
            }
        }
    }
}
