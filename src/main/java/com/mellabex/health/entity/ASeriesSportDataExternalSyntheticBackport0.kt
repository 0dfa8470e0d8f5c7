/*
 * An empty class with no fields or methods, so it holds no data.
 */
package com.mellabex.health.entity

class `ASeriesSportData$$ExternalSyntheticBackport0`
