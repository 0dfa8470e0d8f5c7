/*
 * A predicate over SleepStatisticVo entries; any type other than 4 or 5 gives false, and negative
 * values match just as zero does.
 */
package com.mellabex.health.module.data.sleep

import com.mellabex.health.entity.SleepStatisticVo

/**
 * 睡眠指标数据过滤器：
 * 类型4且REM睡眠时长为0
 * 或类型5且醒来次数为0
 * 则返回true
 */
internal object SleepDurationFilter : (SleepStatisticVo) -> Boolean {
    override fun invoke(v: SleepStatisticVo): Boolean {
        return (v.type == 4 && v.data.remSleepTime <= 0)
                || (v.type == 5 && v.data.wakeCount <= 0.0)
    }
}
