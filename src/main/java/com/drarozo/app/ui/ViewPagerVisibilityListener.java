/*
 * Single callback telling a pager page whether it has become visible or hidden.
 */
package com.drarozo.app.ui;

/**
 * 主界面ViewPager中页面的可见状态变化。
 * 不能嵌套在CbhMainActivity中：NewsFragment实现它，而CbhMainActivity又实现NewsFragment中的接口，会形成循环继承。
 */
public interface ViewPagerVisibilityListener {

    void onVisibilityChanged(boolean isVisible);

}
