package com.npaw.youbora.lib6.balancer.models
