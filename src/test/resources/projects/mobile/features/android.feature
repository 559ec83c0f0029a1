Feature: Android

  Scenario: Mobile steps on the app
    Then I should be on AppPage
    And AppPage.platformText text should be "$Pages::browserText()"
    When I click AppPage.greet
    Then AppPage.greeting text should be "Hello"
    When I click AppPage.counter by coordinates
    Then AppPage.count text should be "1"
    When I click AppPage.counter with the JS page helper
    Then AppPage.count text should be "2"
    When I click by coordinates 100,60
    Then AppPage.topZone text should be "top tapped"
    When I tap the center of the screen
    And I tap the vertical center of the screen
    Then AppPage.middleTaps text should be "2"
    When I close the keyboard
    And I scroll "DOWN" for 2 times
    And I scroll "UP" for 1 times
    And I scroll "DOWN" until i find the element AppPage.bottom
    And I scroll "DOWN" for 1 times with ADB
    And I press the back button
    And I restart the app
    Then AppPage.count text should be "0"
