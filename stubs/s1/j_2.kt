// Stand-in for the R8 name of androidx.viewpager2's ViewPager2.OnPageChangeCallback: the real
// callback, whose three events are handed to the obfuscated names the app's callbacks override
// (a = scroll state changed, b = scrolled, c = page selected).
package s1

import androidx.viewpager2.widget.ViewPager2

abstract class j_2 : ViewPager2.OnPageChangeCallback() {
    open fun a(state: Int) {}

    open fun b(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    open fun c(position: Int) {}

    final override fun onPageScrollStateChanged(state: Int) = a(state)

    final override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) =
        b(position, positionOffset, positionOffsetPixels)

    final override fun onPageSelected(position: Int) = c(position)
}
