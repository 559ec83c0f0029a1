Feature: UI steps

  Scenario: Every UI step on the home page
    When I navigate to "$Pages::url(index.html)"
    Then I should be on HomePage
    And MenuFragment should be visible
    And HomePage.title should be visible
    And HomePage.hiddenButton should be present
    And HomePage.title text should be "Welcome Home"
    And HomePage.title text should be "welcome HOME" ignorecase
    And HomePage.title text should not be "Goodbye"
    And HomePage.browserText text should be "$Pages::browserText()"
    And FruitsPart.fruit text should be "Apple"
    When I input "$Pages::name()" in HomePage.nameInput
    And I click HomePage.greet
    Then HomePage.greeting text should be "Hello Ada"
    When I input " Lovelace" in HomePage.nameInput without cleaning
    And I click HomePage.greet without scroll
    Then HomePage.greeting text should be "Hello Ada Lovelace"
    When I input "$Pages::join(pears, apples)" in HomePage.search with enter
    Then HomePage.submitted text should be "Submitted pears-apples"
    When I click HomePage.hiddenButton even if not visible
    Then HomePage.greeting text should be "Hidden clicked"
    And I scroll to HomePage.footer
    And I scroll by 300 pixels in 1 seconds
    Then HomePage.footer text should be "The footer"
    And I print the page source
