package com.pelritec.haccpleeti

import android.content.Context

/**Custom Model Object for a List Device Object****/
class DeviceObject(context: Context)
