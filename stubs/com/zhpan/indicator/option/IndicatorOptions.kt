// Stand-in for zhpan ViewPagerIndicator's com.zhpan.indicator.option.IndicatorOptions (library not
// served): how an IndicatorView draws its sliders. Styles: 0 circle, 2 dash, 4 round rectangle.
// Slide modes: 0 the checked slider jumps on page change; any other value lets it follow the scroll.
package com.zhpan.indicator.option

class IndicatorOptions {
    var normalSliderColor = 0xFFCCCCCC.toInt()
    var checkedSliderColor = 0xFF6C6D72.toInt()
    var normalSliderWidth = 0f
    var checkedSliderWidth = 0f
    var sliderHeight = 0f
    var sliderGap = -1f
    var indicatorStyle = 0
    var slideMode = 0

    fun setSliderColor(normalColor: Int, checkedColor: Int) {
        normalSliderColor = normalColor
        checkedSliderColor = checkedColor
    }

    fun setSliderWidth(normalWidth: Float, checkedWidth: Float) {
        normalSliderWidth = normalWidth
        checkedSliderWidth = checkedWidth
    }
}
