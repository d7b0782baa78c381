// Stand-in for com.baijiayun.Size (the maker's WebRTC fork): the element type of VloudStream's
// capture-size list.
package com.baijiayun;

public class Size {
}
