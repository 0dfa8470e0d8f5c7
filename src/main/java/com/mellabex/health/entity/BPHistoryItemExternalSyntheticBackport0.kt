package com.mellabex.health.entity
