package kz.ralnevan.app

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import kz.ralnevan.app.databinding.ActivityMainBinding

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val binding = ActivityMainBinding.bind(
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    )

    @Test
    fun launchLoadsHomeBehindTheSplash() {
        assertEquals(MainActivity.HOME, shadowOf(binding.web).lastLoadedUrl)
        assertEquals(View.GONE, binding.error.visibility)
        val primary = TypedValue()
        activity.theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, primary, true)
        assertEquals(activity.getColor(R.color.brand), primary.data)
    }
}
