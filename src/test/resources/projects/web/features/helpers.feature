Feature: Page helpers

  Scenario: Helpers that user steps call
    When I navigate to "$Pages::url(index.html)"
    Then the pages share one fruits part
    When I use the element helpers
    And I use the page helpers
    And I go through the nested frames
    When MenuFragment.secondLink should be visible
    And I click MenuFragment.secondLink
    And I switch to the new window and back
    And I restart the driver
    And I navigate to "$Pages::url(index.html)"
    Then I should be on HomePage
    When I close every driver and load the first again
    And I navigate to "$Pages::url(second.html)"
    Then I should be on SecondPage
