package com.norneno.data.dto.push

enum class PushType { PLAIN }
