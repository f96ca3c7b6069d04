package com.melvonix.firmament.universe
