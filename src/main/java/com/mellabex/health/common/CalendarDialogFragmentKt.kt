package com.mellabex.health.common
