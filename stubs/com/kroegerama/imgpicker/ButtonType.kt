// Stand-in for the bottom-sheet image picker's com.kroegerama.imgpicker.ButtonType (library not
// served): whether and how the camera and gallery buttons show.
package com.kroegerama.imgpicker

enum class ButtonType { None, Button, Tile }
