Feature: Zulu

  @smoke
  Scenario: Zulu fills the basket
    Given I put 1 "apple" in the basket
    Then the basket holds 1 fruits
